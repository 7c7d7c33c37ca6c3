/*
 * A queue of at most 10000 payloads, emptied by its own thread, which pushes each one onto the end
 * of the Redis list named by COLA and counts each success in the shared counter. The thread starts
 * on the first getBuffer call. close sets the stop flag and waits for the thread to empty the
 * queue before it closes the connection.
 */
package publisher;

import iop.C_Logger;
import iop.Iop;

import java.util.AbstractQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import redis.clients.jedis.Jedis;

public final class T_BufferConsumer extends Thread implements AutoCloseable {
    
    private final Logger LOG= C_Logger.getLogger( T_BufferConsumer.class );
    
    private static final int MAX_BUFFER=10000;
    
    private final ArrayBlockingQueue <String> BUFFER=new ArrayBlockingQueue<>( MAX_BUFFER );
    private final AtomicLong TOTAL;
    private final Jedis JEDIS;
    private final String COLA;
    private volatile boolean x_off=false;
    
    public T_BufferConsumer( AtomicLong _tot ){
        setName( "TH-PUBLISHER" );
        TOTAL=_tot;
        COLA=Iop.CONF.getCola();
        JEDIS=new Jedis( Iop.CONF.getRedisHost(), Iop.CONF.getRedisPort() );
        LOG.info( "Start BufferConsumer..." );
    }
    
    public AbstractQueue <String> getBuffer(){
        // Starting a thread twice throws IllegalThreadStateException, so later calls only return
        // the same queue.
        if( getState()==State.NEW ) start();  //** solo UNA VEZ
        return BUFFER;
    }
    
    @Override
    public void run(){
        LOG.info( "BufferConsumer ON!" );
        String y_payload;
        try{
            while( !x_off || !BUFFER.isEmpty() ){  //** Al cierre publica lo que queda
                // The one-second timeout lets the loop check x_off again. A blocking take would
                // hang forever after close if the queue were empty.
                y_payload=BUFFER.poll( 1, TimeUnit.SECONDS );
                if( y_payload!=null ) Publicar( y_payload );
            }
        }catch( InterruptedException e ){
            LOG.error( "BufferConsumer interrumpido: "+e.getMessage() );
        }
        LOG.info( "BufferConsumer OFF!" );
    }
    
        private void Publicar( String _payload ){
            try{
                JEDIS.rpush( COLA, _payload );
                TOTAL.incrementAndGet();
            }catch( RuntimeException e ){
                LOG.error( "Payload no publicado: "+e.getMessage() );
            }
        }
    
    @Override
    public void close() throws InterruptedException {
        x_off=true;
        // Waits for the thread to stop using the connection before closing it. If the thread never
        // started, join returns at once.
        join();
        JEDIS.close();
        LOG.info( "BufferConsumer Close..." );
    }
    
}
