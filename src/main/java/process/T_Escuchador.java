/*
 * Accepts TCP connections on the configured port and passes them to a bounded queue read by
 * T_Regulador. Connections from monitor addresses, and any that arrive while S_ACOPLAR is false,
 * are closed at once. run owns the ServerSocket; setApagaListener, called from another thread,
 * closes it so the blocked accept throws and run returns. getStatus lets the caller log once that
 * the port is open.
 */
package process;

import iop.C_Logger;
import iop.Iop;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class T_Escuchador extends Thread implements AutoCloseable {
    
    private final Logger LOG= C_Logger.getLogger( T_Escuchador.class );

    /**
     * Shared switch checked for each connection; while false, every non-monitor connection is
     * dropped right after accept.
     */
    public static volatile boolean S_ACOPLAR=false;
    //** propios del objeto **
    private final int PUERTO;
    private final BlockingQueue <Socket> SOCKETS;
    private final int ITTL;
    private final List <String> IPMONITOR;
    private Closeable x_serversocketclose=null;
    /**
     * Starts true so setApagaListener does nothing before run begins. It is set true before
     * closing, so the expected accept failure is not logged as an error.
     */
    private volatile boolean x_off=true;
    private volatile boolean x_str=false;
    
    public T_Escuchador( BlockingQueue <Socket> _sockets ){
        setName( "TH-LISTENER" );
        SOCKETS=_sockets;
        PUERTO=Iop.CONF.getPort();
        // Configured seconds turned into milliseconds for setSoTimeout, e.g. 60 becomes 60000.
        ITTL=Iop.CONF.getTTL( "ITTL" )*1000;
        IPMONITOR=Iop.CONF.getMonitorIP();
        LOG.info( "Start Escuchador..." );
    }
    
    public void setApagaListener(){
        if( x_off ) return;
        x_off=true;
        try{
            LOG.info( "Server socket OFF en proceso" );
            x_serversocketclose.close();
        }catch( IOException e ){
            LOG.error( e.getMessage()!=null?e.getMessage():"Desconocido" );
            System.exit( 1 );
        }
    }
    
    @Override
    public void run(){
        x_off=false;
        LOG.info( "Escuchador ON!" );
        try( ServerSocket y_sersoc=new ServerSocket( PUERTO ) ){
            LOG.info( "Puerto TCP Online: "+PUERTO );
            x_serversocketclose=y_sersoc;
            String y_ip;
            Socket y_soc;
            x_str=true;
            while( !y_sersoc.isClosed() ){
                y_soc=y_sersoc.accept(); 
                y_ip=y_soc.getInetAddress().toString().substring( 1 );
                if( IPMONITOR.contains( y_ip ) ){
                    LOG.info( "Monitor "+y_ip );
                    closeSocket( y_soc );
                }else if( S_ACOPLAR ){
                    y_soc.setSoTimeout( ITTL );
                    LOG.info( "Server Socket Atendiendo: "+y_ip );
                    // Waits up to ten seconds for room in the queue; if the queue stays full, the
                    // connection is closed.
                    if( !SOCKETS.offer( y_soc, 10, TimeUnit.SECONDS ) ){
                        closeSocket( y_soc );
                        LOG.info( "Rechazando "+y_ip+ "por Overflow SOCK_Buffer" );    
                    }
                }else closeSocket( y_soc );
            }
        }catch( IOException e ){
            if( !x_off ) LOG.error( "**** TCP PORT "+PUERTO+" **** : "+e.getMessage() );
        }catch ( Exception e ){
            if( !x_off ) LOG.error( "Server Socket "+PUERTO+" : "+e.getMessage() );
        }
        x_str=false;
        LOG.info( "Hilo de Escuchador Off" );
    }
    
        public boolean getStatus(){
            if( !x_str ) return false;
            // Clearing the flag makes this report true only once per successful bind.
            x_str=false;
            return true;
        }
        
    @Override
    public void close(){
        // Only drops the reference; the ServerSocket itself is closed by the try-with-resources in
        // run.
        x_serversocketclose=null;
        LOG.info( "Escuchador Close..." );
    }
    
        private void closeSocket( Socket _soc ){
            try{
                _soc.close();
            }catch( IOException e ){
                LOG.error( "no se pudo hacer close al Socket: "+( e.getMessage()==null?"Desconocido":e.getMessage() ) );
            }
        }
    
}
