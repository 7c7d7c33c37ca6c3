/*
 * Represents one vehicle and its current runner, and keeps the checksum and sequence counters that
 * survive reconnections. Acoplar either hands a new socket to the running runner or binds a pooled
 * or newly created one. Desacoplar returns the runner to the shared pool, and the container
 * persists the counters between sessions. The counters are passed by reference into the runner, so
 * both see the same values.
 */
package connections;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.time.Instant;
import java.util.AbstractQueue;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;

import protocol.C_ProtocoloTOPFLY;

public class C_Movil {
    
    private final Logger LOG = C_Logger.getLogger( C_Movil.class );
    private final AbstractQueue<String> BUFFER;
    private final AtomicInteger CSUMPREVIO = new AtomicInteger(0);
    private final AtomicInteger CONSEC = new AtomicInteger(0);
    private final AtomicInteger RUNNABLES;
    private final Stack<R_Runners> STACKHILOS;
    /**
     * Runner currently bound; empty before the first Acoplar and after a successful Desacoplar.
     */
    private Optional<R_Runners> ENLACE =  Optional.empty( );
    /**
     * Holds the hashCode of the runner bound by the last Acoplar that called Proceder; Desacoplar
     * compares against it.
     */
    private int x_hash = 0;
    
    
    public C_Movil( AbstractQueue<String> _buffer, 
            Stack<R_Runners> _hilos,
            AtomicInteger _runa,
            int _csum,
            int _consec ) {
        BUFFER = _buffer;
        STACKHILOS = _hilos;  
        RUNNABLES = _runa;
        CSUMPREVIO.set(_csum);
        CONSEC.set(_consec);
    }
    
    
    public R_Runners Acoplar(   Socket _soc, 
            BufferedInputStream _entt, 
            BufferedOutputStream _salt, 
            BlockingQueue<Long> _descon,
            String _ip,
            JSONObject _handshake ) {

        // Reconnection is tried first; if the runner refuses or none exists, a fresh binding
        // follows.
        if( ENLACE.isPresent() && ENLACE.get().Reconexion( _soc, _entt, _salt, _ip
                , _handshake.getInt("tipo")
                , _handshake.getInt("tango")
                , _handshake.getInt("csum")
                , _handshake.getString("trama") ) ){
            _handshake.put( "exe", false );
            return ENLACE.get(); 
        }else{
            if( STACKHILOS.empty() ){
                // For example, with RUNNABLES at 0 and no pooled runner, null is returned and the
                // caller closes the socket; only created runners lower the counter, pooled ones do
                // not.
                if(RUNNABLES.get() <= 0) return null;
                ENLACE = Optional.of( new R_Runners( BUFFER, _descon ) );
                LOG.info( "Pila de Moviles: " + RUNNABLES.decrementAndGet() );
            }else{
                ENLACE = Optional.of( STACKHILOS.pop() );
            }
            ENLACE.get().Proceder(
                _handshake.getLong("vid"),
                _soc, 
                _entt, 
                _salt, 
                _ip, 
                _handshake.getInt("tipo"), 
                _handshake.getInt("tango"), 
                _handshake.getInt("csum"), 
                _handshake.getString("trama"),
                CONSEC,
                CSUMPREVIO );
            _handshake.put( "exe", true );
            x_hash = ENLACE.get().hashCode();
            return ENLACE.get();
        }
    }
     
    
    public boolean Desacoplar(){
        if(ENLACE.isPresent() ){
            // When the hashes differ the runner is not pooled; instead a slot is given back to
            // RUNNABLES, capped at MAX_RUNN, and false tells the container to keep the entry.
            if( ENLACE.get().hashCode() ==  x_hash){
                STACKHILOS.push( ENLACE.get() );
                ENLACE = Optional.empty();
                return true;
            }else{
                if( RUNNABLES.incrementAndGet() > C_Contenedor.MAX_RUNN )
                    RUNNABLES.set( C_Contenedor.MAX_RUNN );
                return false;
            }
        }else{
            // Nothing bound counts as released.
            return true;
        }
    }
    
    
    public boolean EnviarOTA( long _vid, String _ota, String _tag ){
        if( ENLACE.isPresent() ){
            return ENLACE.get().SendOTA( _ota, _tag );
        }else{
            BUFFER.offer( 
                new StringBuilder()
                .append( "{")                    
                .append( "\"nombre\":\"" ).append( Iop.CONF.getNombre() ).append( "\"," )
                .append( "\"vid\":" ).append( _vid ).append( "," )  
                .append( "\"tipo\":" ).append( C_ProtocoloTOPFLY.OTA ).append( "," )
                .append( "\"iux_time\":" ).append( Instant.now().getEpochSecond() ).append( "," )
                .append( "\"ota\":" ).append( JSONObject.quote( _ota ) ).append( "," )
                .append( "\"tag\":" ).append( JSONObject.quote( _tag ) ).append( "," )
                .append( "\"msg\":\"No Enviado\"," )                    
                .append( "\"ipx\":\"" ).append( "0.0.0.0" ).append( "\"" )
                .append( "}" )
                .toString() );
                return false;
            }
        }
   
    
    public int getCheckSum(){
        return CSUMPREVIO.get();
    }
    
    public int getConsecutivo(){
        return CONSEC.get();    
    }
    
    public void setApagar(){
         ENLACE.ifPresent(R_Runners::Apagar);
    }
    
}
