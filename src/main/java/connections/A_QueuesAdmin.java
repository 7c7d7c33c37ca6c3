/*
 * Serializes device events into JSON text and offers each record to a queue shared with the rest
 * of the program, for subclasses that parse device frames. A subclass first calls setInicializa to
 * fix the vehicle id, peer IP, sequence counter and connection time. It then writes the raw frame
 * into TRAMA and sets z_tipo before calling one of the Encolar methods. Every Encolar method
 * reuses the single PAYLOAD builder, so one instance must not enqueue from two threads at once. A
 * refused offer becomes a checked Exception, and the caller decides what to do with the frame.
 */
package connections;

import iop.Iop;

import java.time.Instant;
import java.util.AbstractQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import protocol.C_ProtocoloTOPFLY;

public abstract class A_QueuesAdmin {
     
    /**
     * Destination queue; a false result from offer is the only overflow signal the Encolar methods
     * act on.
     */
    private final AbstractQueue<String> BUFFER;
    /**
     * SERV and PROTO are read once from the configuration at construction and copied into every
     * record as iop and proto.
     */
    private final String SERV;
    private final String PROTO;
    /**
     * Reused output builder; each Encolar method empties it first, so it only ever holds the most
     * recent record.
     */
    protected final StringBuilder PAYLOAD = new StringBuilder();
    /**
     * Raw frame text filled by subclasses; it is JSON-quoted into the trama or payload field and
     * is not cleared here.
     */
    protected final StringBuilder TRAMA = new StringBuilder();
    /**
     * Sequence counter supplied by the owner. Every record except the OTA one takes the next value
     * through incrementAndGet, so a record later refused by the queue still uses up a number. It
     * stays null until setInicializa runs, so enqueuing earlier throws NullPointerException.
     */
    protected AtomicInteger z_consec;
    /**
     * Stays -1 until setInicializa supplies the real id.
     */
    protected long z_vid = -1;    
    /**
     * Epoch seconds at setInicializa, written as mux_time, while iux_time is taken fresh for each
     * record.
     */
    protected long z_tim;
    protected int z_tipo;
    protected String z_ip = "";
    
    
    public A_QueuesAdmin( AbstractQueue<String> _buffer ){
        BUFFER = _buffer;
        SERV = Iop.CONF.getNombre();
        PROTO = Iop.CONF.getProtocolo();
    } 
    
        
    /**
     * Keeps the counter object by reference, so increments made here are seen by whoever passed it
     * in.
     */
    protected void setInicializa( long _vid, String _ip, AtomicInteger _consec ){
         z_vid = _vid;
         z_ip = _ip;
         z_consec = _consec;
         z_tim = Instant.now().getEpochSecond();
    }
    
    
    /**
     * Plain frame record with fields iop, proto, vid, tipo, mux_time, iux_time, consec, tango,
     * trama and ip, in that order; for example tango 5 gives ..."tango":5,"trama":"..."....
     */
    protected void EncolarTrama0 ( int _tan ) throws Exception {
        if( ! PAYLOAD.isEmpty() )
            PAYLOAD.setLength(0);
        PAYLOAD.append( "{")
            .append( "\"iop\":\"" ).append( SERV ).append( "\"," )
            .append( "\"proto\":\"" ).append( PROTO ).append( "\"," )
            .append( "\"vid\":" ).append( z_vid ).append( "," ) 
            .append( "\"tipo\":" ).append( z_tipo ).append( "," )
            .append( "\"mux_time\":" ).append( z_tim ).append( "," )
            .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )
            .append( "\"consec\":" ).append( z_consec.incrementAndGet() ).append( "," )
            .append( "\"tango\":" ).append( _tan ).append( "," )
            .append( "\"trama\":" ).append( JSONObject.quote( TRAMA.toString() ) ).append( "," )
            .append( "\"ip\":\"" ).append( z_ip ).append( "\"" )
        .append( "}" );

        // A capacity-limited queue returns false from offer instead of blocking; the exception
        // message itself carries quote characters.
        if( !BUFFER.offer( PAYLOAD.toString() ) )
            throw new Exception( "\"Saturacion de Buffer\"");
    }
    
    /**
     * Same layout as EncolarTrama0, with a razon field inserted after tango.
     */
    protected void EncolarTrama1 ( int _tan, int _raz ) throws Exception {
        if( ! PAYLOAD.isEmpty() )
            PAYLOAD.setLength(0);
        PAYLOAD.append( "{")
            .append( "\"iop\":\"" ).append( SERV ).append( "\"," )
            .append( "\"proto\":\"" ).append( PROTO ).append( "\"," )
            .append( "\"vid\":" ).append( z_vid ).append( "," ) 
            .append( "\"tipo\":" ).append( z_tipo ).append( "," )
            .append( "\"mux_time\":" ).append( z_tim ).append( "," )
            .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )
            .append( "\"consec\":" ).append( z_consec.incrementAndGet() ).append( "," )
            .append( "\"tango\":" ).append( _tan ).append( "," )
            .append( "\"razon\":" ).append( _raz ).append( "," )
            .append( "\"trama\":" ).append( JSONObject.quote( TRAMA.toString() ) ).append( "," )
            .append( "\"ip\":\"" ).append( z_ip ).append( "\"" )
        .append( "}" );
        
        if( !BUFFER.offer( PAYLOAD.toString() ) )    
            throw new Exception( "\"Saturacion de Buffer\"");            
    }

    /**
     * Position record that adds a nested gnss object holding latlon as [lat,lon], alt and vel.
     */
    protected void EncolarTrama2 ( int _tan, float _lat, float _lon, float _alt, float _vel, int _azm ) throws Exception {
        if( ! PAYLOAD.isEmpty() )
            PAYLOAD.setLength(0);
        PAYLOAD.append( "{")
            .append( "\"iop\":\"" ).append( SERV ).append( "\"," )
            .append( "\"proto\":\"" ).append( PROTO ).append( "\"," )
            .append( "\"vid\":" ).append( z_vid ).append( "," ) 
            .append( "\"tipo\":" ).append( z_tipo ).append( "," )
            .append( "\"mux_time\":" ).append( z_tim ).append( "," )
            .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )
            .append( "\"consec\":" ).append( z_consec.incrementAndGet() ).append( "," )
            .append( "\"tango\":" ).append( _tan ).append( "," )
            .append( "\"gnss\":" )
            .append( "{\"latlon\":[" ).append( _lat )
                .append( "," ).append( _lon ).append( "]," )
                .append( "\"alt\":" ).append( _alt ).append( "," )
                .append( "\"vel\":" ).append( _vel );
        // A negative azimuth leaves the azm key out; for example _azm -1 closes gnss right after
        // vel, while 90 yields ,"azm":90}.
        if( _azm < 0 )
            PAYLOAD.append( "}," );
        else
            PAYLOAD.append( ",\"azm\":" ).append( _azm ).append( "}," );
        PAYLOAD.append("\"trama\":").append(JSONObject.quote(TRAMA.toString())).append(",")
        .append("\"ip\":\"" ).append(z_ip).append("\"").append( "}");
        
        if( !BUFFER.offer( PAYLOAD.toString() ) )        
            throw new Exception( "\"Saturacion de Buffer\"");
    }

    /**
     * Same as EncolarTrama2 plus razon, which here comes before consec rather than after tango.
     */
    protected void EncolarTrama3 ( int _tan, float _lat, float _lon, float _alt, float _vel, int _azm, int _raz ) throws Exception {
        if( ! PAYLOAD.isEmpty() )
            PAYLOAD.setLength(0);
        PAYLOAD.append( "{")
            .append( "\"iop\":\"" ).append( SERV ).append( "\"," )
            .append( "\"proto\":\"" ).append( PROTO ).append( "\"," )
            .append( "\"vid\":" ).append( z_vid ).append( "," ) 
            .append( "\"tipo\":" ).append( z_tipo ).append( "," )
            .append( "\"mux_time\":" ).append( z_tim ).append( "," )
            .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )
            .append( "\"razon\":" ).append( _raz ).append( "," )
            .append( "\"consec\":" ).append( z_consec.incrementAndGet() ).append( "," )
            .append( "\"tango\":" ).append( _tan ).append( "," )
            .append( "\"gnss\":" )
            .append( "{\"latlon\":[" ).append( _lat )
                .append( "," ).append( _lon ).append( "]," )
                .append( "\"alt\":" ).append( _alt ).append( "," )
                .append( "\"vel\":" ).append( _vel );
        if( _azm < 0 )
            PAYLOAD.append( "}," );
        else
            PAYLOAD.append( ",\"azm\":" ).append( _azm ).append( "}," );
        PAYLOAD.append("\"trama\":").append(JSONObject.quote(TRAMA.toString())).append(",")
        .append("\"ip\":\"" ).append(z_ip).append("\"").append( "}");
        
        if( !BUFFER.offer( PAYLOAD.toString() ) )            
            throw new Exception( "\"Saturacion de Buffer\"");
    }
    
    /**
     * OTA notice whose tipo is the protocol's OTA constant and whose mensaje is fixed to enviado;
     * neither mux_time nor consec is written, so the sequence counter is left untouched.
     */
    protected void EncolarOta( String _ota, String _tag ) throws Exception {
        if( ! PAYLOAD.isEmpty() )
            PAYLOAD.setLength(0);
        PAYLOAD.append( "{")
            .append( "\"iop\":\"" ).append( SERV ).append( "\"," )
            .append( "\"proto\":\"" ).append( PROTO ).append( "\"," )
            .append( "\"vid\":" ).append( z_vid ).append( "," )
            .append( "\"tipo\":" ).append( C_ProtocoloTOPFLY.OTA ).append( "," )
            .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )
            .append( "\"ota\":" ).append( JSONObject.quote( _ota ) ).append( "," )
            .append( "\"tag\":" ).append( JSONObject.quote( _tag ) ).append( "," )
            .append( "\"mensaje\":\"enviado\"," )    
            .append( "\"ip\":\"" ).append( z_ip ).append( "\"" )
        .append( "}" );
        
        if( ! BUFFER.offer( PAYLOAD.toString() ) )    
            throw new Exception( "\"Saturacion de Buffer\"");            
    }


    /**
     * Marks a frame as duplicado; it carries tango and a consec number but not the frame text.
     */
    protected void EncolarDuplicado ( int _tan ) throws Exception {
        if( ! PAYLOAD.isEmpty( ) )
            PAYLOAD.setLength( 0 );
        
        PAYLOAD.append( "{" )
            .append( "\"iop\":\"" ).append( SERV ).append( "\"," )
            .append( "\"proto\":\"" ).append( PROTO ).append( "\"," )
            .append( "\"vid\":" ).append( z_vid ).append( "," )
            .append( "\"tipo\":" ).append( z_tipo ).append( "," )
            .append( "\"mux_time\":" ).append( z_tim ).append( "," )
            .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )                
            .append( "\"consec\":" ).append( z_consec.incrementAndGet() ).append( "," )
            .append( "\"tango\":" ).append( _tan ).append( "," )
            .append( "\"mensaje\":\"duplicado\"," )
            .append( "\"ip\":\"" ).append( z_ip ).append( "\"" )                    
        .append( "}" );

        if( !BUFFER.offer( PAYLOAD.toString() ) )
            throw new Exception( "\"Saturacion de Buffer\"");            
    }
    
    /**
     * Error record with a fixed tipo of -9; the frame text goes under payload instead of trama,
     * and no tango is written.
     */
    protected void EncolarError () throws Exception {
        if( ! PAYLOAD.isEmpty( ) )
            PAYLOAD.setLength( 0 );
        PAYLOAD.append( "{" )
            .append( "\"iop\":\"" ).append( SERV ).append( "\"," )
            .append( "\"proto\":\"" ).append( PROTO ).append( "\"," ) 
            .append( "\"vid\":" ).append( z_vid ).append( "," ) 
            .append( "\"tipo\":" ).append( -9 ).append( "," )   
            .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )
            .append( "\"consec\":" ).append( z_consec.incrementAndGet() ).append( "," )
            .append( "\"payload\":" ).append( JSONObject.quote( TRAMA.toString() ) ).append( "," )
            .append( "\"ip\":\"" ).append( z_ip ).append( "\"" )
        .append( "}" );
        
        if( !BUFFER.offer( PAYLOAD.toString( ) ) )            
            throw new Exception( "\"Saturacion de Buffer\"");
    }
}
