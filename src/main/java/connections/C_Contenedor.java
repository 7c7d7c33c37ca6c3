/*
 * Keeps the registry of connected vehicles keyed by vid and decides what happens to each new
 * connection after its handshake. A handshake carrying code goes to a one-off service session.
 * Otherwise the vid is checked against Redis: refused IPs are recorded for banning, and accepted
 * ones are attached to that vehicle's C_Movil, whose runner starts on a virtual thread only when
 * newly bound. Pending OTA commands found in the Redis record are forwarded and cleared both at
 * handshake and during periodic scans. Public methods synchronize on the container, which guards
 * MOVILES and the runner pool shared by every C_Movil.
 */
package connections;

import database.I_RedisVID;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.AbstractQueue;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;

import process.T_Servicio;

public final class C_Contenedor {

    private final Logger LOG =  C_Logger.getLogger( C_Contenedor.class );
    /**
     * Ceiling on created runners; RUNNABLES starts here and goes down as C_Movil creates new
     * runners.
     */
    public static final int MAX_RUNN = 3000; 
    
    private final Map<Long, C_Movil> MOVILES = new TreeMap<>();
    /**
     * Pool of idle runners shared by every C_Movil; detached runners are pushed here and reused
     * before new ones are made.
     */
    private final Stack<R_Runners> HILOS = new Stack<>();
    private final AbstractQueue<String> BUFFER;
    private final BlockingQueue<Long> DESACOPLADOS;
    private final I_RedisVID REDIS;
    private final ExecutorService MOVIL_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();
    private final AtomicInteger RUNNABLES;
    /**
     * Read timeout in seconds for vehicle sockets, converted to milliseconds in setHandShake.
     */
    private final int TTL; 

    
    public C_Contenedor( AbstractQueue<String> _buffer, 
            I_RedisVID _red, 
            BlockingQueue<Long> _desac ){
        BUFFER = _buffer;
        REDIS = _red;
        DESACOPLADOS = _desac;       
        RUNNABLES = new AtomicInteger( MAX_RUNN );     
        LOG.info( "Tiempo para Lista Roja IPs por VID dado de Baja a " 
                + Iop.CONF.getRojaTimeOut() + " seg.");
        TTL = Iop.CONF.getTTL( "TTL" );
        LOG.info( "Segundos del Inicial TTL a " + Iop.CONF.getTTL( "TTL" ) );
    }    
    
    
    /**
     * Reads the vehicle record from Redis and, when it is ok, registers a C_Movil seeded with the
     * stored csum and consec, or 0 when absent; an existing entry is kept. Any exception yields
     * {ok:false,falla:true}, which callers treat as a lookup failure rather than a deregistration.
     */
    private JSONObject AltaMovil( long _vid ){
        try{
            JSONObject y_alta = REDIS.getVId( _vid );
            if( !y_alta.getBoolean( "ok" ) ) return y_alta;        
            if( !MOVILES.containsKey( _vid ) )
                MOVILES.put( _vid, new C_Movil( BUFFER, HILOS, RUNNABLES
                        , y_alta.has( "csum" )?y_alta.getInt( "csum" ):0
                        , y_alta.has( "consec" )?y_alta.getInt( "consec" ):0 ) );
            return y_alta;        
        }catch( Exception e ){
            LOG.error( "Alta Movil Interrumpida por " + e.getMessage() );
            return new JSONObject().put( "ok", false ).put( "falla", true );
        }
    }    
    
   
    /**
     * Rechecks every registered vehicle. A record that is not ok and has no falla shuts its link
     * down, while a pending ota is sent, removed and the record written back so it is not sent
     * again. Each vid is already present, so AltaMovil adds no entries during the iteration.
     */
    public synchronized void EscaneaRedis( ){
        MOVILES.forEach( (V, M)->{
            JSONObject y_alta = AltaMovil( V );
            if( !y_alta.getBoolean( "ok" ) && !y_alta.has( "falla" ) ){
                M.setApagar();
            }else if( y_alta.has( "ota" ) ){ 
                if( y_alta.has( "tag" ) ){
                    EnviarOTA( V, y_alta.getString( "ota" ), y_alta.getString( "tag" ) );
                    y_alta.remove( "tag" );
                }else{
                    EnviarOTA( V, y_alta.getString( "ota" ), "Sin Tag" );                    
                }
                y_alta.remove( "ota" );
                REDIS.setVId( V, y_alta );
            }
        } );
    }
   

    /**
     * S_FINAL is a static flag shared by all runners; shutdown refuses new executions but lets
     * running ones finish.
     */
    public synchronized void ApagarTodo () throws Exception {
        R_Runners.S_FINAL = true;
        MOVILES.forEach((V, M)->M.setApagar() );
        MOVIL_EXECUTOR.shutdown();
    }

    
    /**
     * Returns -1 once every executed runner has ended, otherwise the number of registered
     * vehicles, so a caller can poll until it sees -1.
     */
    public synchronized int VerificaApagado( ) throws Exception  {
        return MOVIL_EXECUTOR.isTerminated() ? -1 : MOVILES.size();
    }
    
    
    public synchronized void setHandShake( Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, JSONObject _handshake ) throws Exception{
        try{
            // For example, a TTL of 60 gives a 60000 ms read timeout.
            _soc.setSoTimeout( TTL * 1000 );    
            if( _handshake.has( "code" ) ){ 
                Servicio( _soc, _entt, _salt, _handshake.getInt( "code" ) );
            }else{
                // Drops the first character, the slash that InetAddress.toString prints before the
                // address.
                String y_ip = _soc.getInetAddress()
                        .toString().substring(1);
                JSONObject y_alta = AltaMovil( _handshake.getLong( "vid" ) );
                if( ! y_alta.getBoolean( "ok" ) ){                   
                    LOG.info( "VID Rechazada por Baja " + _handshake.getLong( "vid" ) );
                    // Only a real rejection bans the IP; a Redis failure just closes the
                    // connection.
                    if( !y_alta.has( "falla" ) ) this.setRechazados( y_ip, _handshake.getLong( "vid" ) );
                    CerrarSocket(_soc, _entt, _salt );
                }else{
                    R_Runners y_thread = MOVILES.get( _handshake.getLong( "vid" ) ) 
                                .Acoplar(   _soc,
                                            _entt, 
                                            _salt,
                                            DESACOPLADOS,
                                            y_ip,
                                            _handshake );
                    // A null runner means none was pooled and the creation limit is reached.
                    if( y_thread == null ){
                        LOG.info( "VID Rechazada por Limite Maximo de moviles " + _handshake.getInt( "vid" ));
                        CerrarSocket( _soc, _entt, _salt );
                    }else{      
                        // Acoplar sets exe to true for a newly bound runner that still needs a
                        // thread, and to false when the running one took over the new socket.
                        if( _handshake.getBoolean( "exe" ) ){
                            MOVIL_EXECUTOR.execute( y_thread );
                            LOG.info( _handshake.getString( "ip" )
                                    .concat( " -> " + _handshake.get( "vid" ) + " -> On Line..."));
                        }else{
                            LOG.info( _handshake.getString( "ip" ).concat( "-> " + _handshake.get( "vid" ) +  " -> Reconnection..." ) );
                        }
                        
                        if( y_alta.has( "ota" ) ){
                            if( y_alta.has( "tag" ) ){
                                // A failed send keeps the command text under fail in the stored
                                // record, while ota and tag are always removed.
                                if( !EnviarOTA( _handshake.getLong( "vid" ), y_alta.getString( "ota" ),  y_alta.getString( "tag" ) ) )
                                    y_alta.put( "fail", y_alta.getString( "ota" ) );
                                y_alta.remove( "tag" );
                            }else{                                
                                if( !EnviarOTA( _handshake.getLong( "vid" ), y_alta.getString( "ota" ),  "Sin Tag" ) )
                                    y_alta.put( "fail", y_alta.getString( "ota" ) );
                            }
                            y_alta.remove("ota");
                            REDIS.setVId( _handshake.getLong( "vid" ), y_alta );
                        }
                    }
                } 
            }
        }catch( Exception e ){
            // Any failure closes the connection before rethrowing with the cause's message.
            CerrarSocket( _soc, _entt, _salt );
            throw new Exception( "HandShake Fallos de proceso: " + e.getMessage() );
        }
    }
    
    
    /**
     * Closing the socket sits in its own try, so it is still attempted when closing the streams
     * throws.
     */
    private void CerrarSocket( Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt ){
        try{
            _entt.close();
            _salt.close();        
        }catch( IOException e ){
            LOG.error( "Confusion en el cierre de Stream..." );
        }        
        try{
            _soc.close();
        }catch( IOException e ){
            LOG.error( "Confusion en el cierre de Socket..." );
        }
    }
    
    
    public synchronized void setRechazados( String _ip, long _vid ){
        try{
            REDIS.setBaneo( _ip, _vid );
        }catch( Exception e ){
            LOG.error( "No se pudo registrar la IP Baneada " + _ip );
        }
    }
    
    
    /**
     * Returns what Redis reports for the IP, or 0 when the lookup throws.
     */
    public synchronized int getRechazados( String _ip ){
        try{
            return REDIS.getBaneo( _ip );
        }catch( Exception e ){
            LOG.error( "No se pudo Verificsar si la IP esta Baneada " + _ip );
            return 0;
        }
    }
    
    
    private void Servicio( Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, int _code ){
        try{
            // Service sessions get a fixed read timeout of 5*60*1000 = 300000 ms instead of TTL.
            _soc.setSoTimeout( 5 * 60 * 1000 );
            (new T_Servicio(    _soc,
                                _entt,
                                _salt,
                                _code,
                                this )).Servicio();
        }catch( SocketException e ){
            LOG.info( "Conclusio en el Servicio... Cancelando" );
            CerrarSocket( _soc, _entt, _salt );
        }
    }
    

    /**
     * Returns false when the vid is not registered.
     */
    public synchronized boolean EnviarOTA( long _vid, String _ota, String _tag ){
        if( MOVILES.containsKey( _vid ) )
            return MOVILES.get( _vid ).EnviarOTA( _vid, _ota, _tag );
        else
            return false;
    }
    
    
    /**
     * Only when the C_Movil agrees to release its runner is the record re-read, updated with the
     * current csum and consec, and the entry removed; it is then persisted unless the read failed.
     * Any exception ends the process with status 1.
     */
    public synchronized void DesacoplarEnlace( long _vid ){
        try{
            if( MOVILES.containsKey( _vid) )
                if( MOVILES.get( _vid ).Desacoplar() ){
                    JSONObject y_des = AltaMovil( _vid );
                    y_des.put( "csum", MOVILES.get( _vid ).getCheckSum() );
                    y_des.put( "consec", MOVILES.get( _vid ).getConsecutivo() );
                    MOVILES.remove( _vid );
                    if( !y_des.has( "falla" ) ) REDIS.setVId( _vid, y_des);
                }
            }catch( Exception e ){
                LOG.error( "Violacion de Estructura Desacoplar Enlace" );
                System.exit(1);
            }        
    }
    
}
