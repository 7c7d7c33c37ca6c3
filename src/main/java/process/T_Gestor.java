/*
 * Supervises the server: each pass of the outer loop builds the consumer, the Redis connection and
 * the regulator, then keeps restarting the listener and checks S_OFF once a second. A positive
 * S_OFF, from the watchdog or a remote reboot, closes the listener and rebuilds everything; a
 * negative one ends the thread. The nested try-with-resources close the regulator first, then
 * Redis, then the consumer.
 */
package process;

import connections.R_Runners;

import database.C_Redis;
import database.I_RedisVID;

import iop.C_Logger;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import publisher.T_BufferConsumer;

public final class T_Gestor extends Thread {
    
    private final Logger LOG= C_Logger.getLogger( T_Gestor.class );
    
    /**
     * 0 means keep running, a value above 0 restarts the whole stack, and a value below 0 shuts
     * down for good.
     */
    public static volatile int S_OFF=0;
    
    public T_Gestor(){
        setName( "TH-MANAGER" );
        LOG.info( "Start Gestor..." );
    }
    
    @Override
    public void run(){
        LOG.info( "Gestor ON!" );
        // Created outside the restart loop, so the counter seen by C_WatchDog carries over between
        // restarts.
        final AtomicLong y_tot=new AtomicLong( 0 );
        int y_dog;
        final C_WatchDog y_watch=new C_WatchDog( y_tot );
        do{
            S_OFF=0;
            R_Runners.S_FINAL=false; 
            y_dog=0;
            try( T_BufferConsumer y_desencolador=new T_BufferConsumer( y_tot ) ){
                try( I_RedisVID y_red=new C_Redis ( "vid" ) ){
                    LOG.info( "Conexion database REDIS OK!" );
                    try( T_Regulador y_regulador=new T_Regulador( y_desencolador.getBuffer(), y_red ) ){ 
                        final BlockingQueue <Socket> y_sockets=y_regulador.getQueueSockets();
                        while( true ){   //** Servidor en Servicio...
                            try( T_Escuchador y_liste=new T_Escuchador( y_sockets ) ){
                                y_liste.start();
                                while( y_liste.isAlive() ){
                                    if( y_liste.getStatus() ) LOG.info( "<En Linea>" );
                                    // Joining its own thread just waits one second, since this
                                    // thread cannot end while it waits.
                                    this.join( 1000 );
                                    // 3600 one-second ticks, about an hour, pass between watchdog
                                    // checks.
                                    if( ++y_dog>=3600 ){
                                        y_dog=0;
                                        y_watch.monitor();
                                        if( S_OFF>0 ) LOG.info( "Secuencia Wathc Dog en proceso..." );
                                    }
                                    // Repeated calls return at once, because the listener marks
                                    // itself off on the first one.
                                    if( S_OFF!=0 ) y_liste.setApagaListener(); //** Solo una vez el request de Cierre
                                }
                            }catch( Exception e ){
                                LOG.error( e.getMessage()!=null?e.getMessage():"Desconocido" );
                            }
                            // When S_OFF is still 0, a listener that died (for example on a port
                            // already in use) is started again after five seconds.
                            if( S_OFF!=0 ) break;
                            LOG.info( "Reintento de Abrir el Socket. Espere 5 seg..." );
                            this.join( 5000 );
                        }
                    }catch( Exception e2 ){
                        LOG.error( "REGULADOR ".concat( e2.getMessage()!=null?e2.getMessage():"Desconocido" ) );
                    }
                }catch( Exception e1 ){
                    LOG.error( "REDIS ".concat( e1.getMessage()!=null?e1.getMessage():"Desconocido" ) );
                }
            }catch( Exception e1 ){
                LOG.error( "BUFFERCONSUMER ".concat( e1.getMessage()!=null?e1.getMessage():"Desconocido" ) );
            }
        }while( S_OFF>=0 );  //** Ciclo de Rebooteo...
        LOG.info( "Gestor OFF!" );
    }
    
    
}
