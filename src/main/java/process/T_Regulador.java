/*
 * Takes accepted sockets from a queue of 100 and either closes them or gives each one to a pooled
 * STACK_HS handler, which runs on a virtual thread. Checks run in order: the configured address
 * list, then time left on the red list from CONTENEDOR, then whether a handler is free. Each
 * accepted socket takes one handler from the stack, and when the stack is empty the socket is
 * refused. The loop lives as long as T_Desacoplados. close stops the executor, takes every link
 * offline and sends -1 to end T_Desacoplados, which in turn ends run.
 */
package process;

import connections.C_Contenedor;

import database.I_RedisVID;

import iop.C_Logger;
import iop.Iop;

import java.io.IOException;
import java.net.Socket;
import java.util.AbstractQueue;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import protocol.R_ProtocoloTOPFLY_HS;

public final class T_Regulador extends Thread implements AutoCloseable {
    
    private final Logger LOG= C_Logger.getLogger( T_Regulador.class );

    //*** Objetos al Servicio de las Conexiones de los Moviles ***
    private final ExecutorService HS_EXECUTOR=Executors.newVirtualThreadPerTaskExecutor();
    
    //*** Queque de los Sockets desde el servidor  ***
    private final BlockingQueue<Socket> SOCKETS;
    //*** Cola de Desacopleo...
    private final BlockingQueue <Long> COLA_DESACOPLE=new LinkedBlockingQueue<>();
    
    //*** Objetos Auxiliares ***
    private final C_Contenedor CONTENEDOR;
    private final T_Desacoplados DESACOPLAR;
    /**
     * Pool of five handlers, each built with this same stack; java.util.Stack is synchronized, so
     * each single pop or push is atomic.
     */
    private final Stack <R_ProtocoloTOPFLY_HS> STACK_HS=new Stack <>();
        
    private final List <String> LISTA_EVITAR;
    private final int REDISFREC;
    
    public T_Regulador( AbstractQueue <String> _buffer, I_RedisVID _red ) {
        setName( "TH-REGULADOR" );
        // Holds at most 100 pending sockets; T_Escuchador waits up to ten seconds for a slot
        // before dropping a connection.
        SOCKETS=new ArrayBlockingQueue<>( 100 );
        CONTENEDOR=new C_Contenedor( _buffer, _red, COLA_DESACOPLE );
        DESACOPLAR=new T_Desacoplados( COLA_DESACOPLE, CONTENEDOR );
        LISTA_EVITAR=Iop.CONF.getNegraIP();
        REDISFREC=Iop.CONF.getRedisFrec(); 
        LOG.info( "Tiempo Lista Roja: "+Iop.CONF.getRojaTimeOut()+" seg." );
        //**** Alimenta Stack de Handshake *** 5 Disponibles...
        STACK_HS.push( new R_ProtocoloTOPFLY_HS( STACK_HS, CONTENEDOR, 1 ) );
        STACK_HS.push( new R_ProtocoloTOPFLY_HS( STACK_HS, CONTENEDOR, 2 ) );
        STACK_HS.push( new R_ProtocoloTOPFLY_HS( STACK_HS, CONTENEDOR, 3 ) );
        STACK_HS.push( new R_ProtocoloTOPFLY_HS( STACK_HS, CONTENEDOR, 4 ) );
        STACK_HS.push( new R_ProtocoloTOPFLY_HS( STACK_HS, CONTENEDOR, 5 ) );
        LOG.info( "Start Regulador..." );
    }
    
    /**
     * Starts T_Desacoplados and this thread, then returns the queue for T_Escuchador; a Thread can
     * be started only once, so this is called once per instance.
     */
    public BlockingQueue<Socket> getQueueSockets(){
        DESACOPLAR.start();
        if( isAlive() ){ 
            LOG.error( "IOP Crash: Regulador ocupado" );
            System.exit( 1 );
        }
        start();  //** solo podemos iniciar UNA VEZ por codigo esta clase
        return SOCKETS;
    }
    
        @Override
        public void run(){
            LOG.info( "Regulador ON!" );
            Socket y_soc;
            String y_ip;
            R_ProtocoloTOPFLY_HS y_sts;
            int y_redf=0, y_tipr;
            try{
                while( DESACOPLAR.isAlive() ){ //*** Activo mientras desacople este vivo
                    y_redf++;
                    // EscaneaRedis runs every REDISFREC+1 passes. An idle pass lasts about a
                    // second because of the poll timeout, so a REDISFREC of 59 gives roughly one
                    // scan a minute while idle.
                    if( y_redf>REDISFREC ){  //**** Comprobación y actualización de ENLACE
                        CONTENEDOR.EscaneaRedis();
                        y_redf=0;
                    }
                    // Waits at most one second, so the liveness check and the scan counter keep
                    // moving.
                    y_soc=SOCKETS.poll( 1, TimeUnit.SECONDS );
                    if( y_soc==null ) continue;
                    y_ip=y_soc.getInetAddress().toString().substring( 1 );
                    if( LISTA_EVITAR.contains( y_ip ) ){
                        socketOFF( y_soc, y_ip, "Rechazando IP "+y_ip+" [Lista Negra]" );
                        continue;
                    }
                    // Seconds still left on the red list for this address; 0 or less lets it
                    // through.
                    y_tipr=CONTENEDOR.getRechazados( y_ip );
                    if( y_tipr>0 ){
                        socketOFF( y_soc, y_ip, "Rechazando IP "+y_ip+" [lista Roja]  Tiempo restante: "+y_tipr+" seg." );
                        continue;
                    }
                    if( STACK_HS.isEmpty() ){
                        socketOFF( y_soc, y_ip, "Stack de Recepcion No disponible" );
                        continue;
                    }
                    LOG.info( y_ip.concat( ": Handshake Aprobado" ) );
                    y_sts=STACK_HS.pop();
                    try{
                        y_sts.Activar( y_soc, y_ip );
                        HS_EXECUTOR.execute( y_sts );
                    }catch( Exception e ){
                        socketOFF( y_soc, y_ip, "Thread en Pop Stack "+e.getMessage() ); 
                        // Returning the popped handler keeps the pool at its full size when
                        // Activar or execute fails.
                        STACK_HS.push( y_sts );
                    }                    
                }
                // Sockets still queued when T_Desacoplados ends are closed rather than left open.
                if( !SOCKETS.isEmpty() ) SOCKETS.forEach( this::socOFF );
            }catch( InterruptedException e ){
                LOG.error( this.getClass().getName(), "Problema JSON o Buffer ".concat( e.getMessage() ) );
                System.exit( 1 );
            }
            LOG.info( "Regulador OFF!" );
        }
        
        private void socketOFF( Socket _soc, String _ip, String _msg ){
            LOG.info( _ip +": "+ _msg );
            socOFF( _soc );
        }
        
        private void socOFF( Socket _soc ){
            try{
                if( !_soc.isClosed() ) _soc.close(); 
            }catch( IOException e ){ LOG.error( "Socket OFF: "+e.getMessage() ); } 
        }

    @Override
    public void close() throws Exception {
        try{
            // Order matters: handlers finish first, then links go offline, then -1 stops
            // T_Desacoplados. Its end lets run leave its loop, so join returns.
            HS_EXECUTOR.shutdown();
            while( !HS_EXECUTOR.awaitTermination( 1, TimeUnit.SECONDS ) );
            //*** Notifica y pone en Offline todos los Enlaces ***
            CONTENEDOR.ApagarTodo();
            //** Cierra los Desacoplados
            COLA_DESACOPLE.put( -1L );
            this.join();
        }catch( Exception e ){
            LOG.error( "*** Situacion Fatal en Apagado del Regulador: "+e.getMessage() );
            System.exit( 1 );
        }
    }

 
    
}
