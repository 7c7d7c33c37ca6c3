/*
 * Runs a thread that drains a queue of ids and hands each to CONTENEDOR.DesacoplarEnlace one at a
 * time, so that work happens away from the threads that queue it. A negative id stops the loop,
 * after which any entries still queued are discarded.
 */
package process;

import connections.C_Contenedor;

import iop.C_Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class T_Desacoplados extends Thread {
    
    private final Logger LOG= C_Logger.getLogger( T_Desacoplados.class );
    
    private final BlockingQueue <Long> COLA_DESACOPLE;
    private final C_Contenedor CONTENEDOR;
    private Long x_vid;
    
    public T_Desacoplados( BlockingQueue <Long> _desac, C_Contenedor _conte ){
        setName( "TH-SENTINEL" );
        COLA_DESACOPLE=_desac;
        CONTENEDOR=_conte;
        LOG.info( "Instancia del Desacoplador OK..." );
    }
    
    @Override
    public void run(){
        LOG.info( "Desacoplador ON!" );
        try{
            while( true ){
                // The one-second timeout only makes the loop wake up; an empty poll returns null
                // and is skipped.
                x_vid=COLA_DESACOPLE.poll( 1, TimeUnit.SECONDS );
                if( x_vid==null ) continue;
                if( x_vid<0 ) break;  //*** Final
                CONTENEDOR.DesacoplarEnlace( x_vid );
            }
        }catch( InterruptedException e ){
            LOG.error( "No se pudo concretar POLL en cola de Desacople!" );
            System.exit( 1 );
        }
        COLA_DESACOPLE.clear();
        LOG.info( "Desacoplador OFF!" );
    }
    
    
}
