/*
 * Entry point: loads the configuration, checks the protocol, then runs the manager thread and
 * blocks until that thread ends.
 */
package iop;

import org.slf4j.Logger;

import process.T_Escuchador;
import process.T_Gestor;

public final class Iop {
    
    private static final Logger LOG= C_Logger.getLogger( Iop.class );
    
    /**
     * Must be set before any class that reads it is built, since C_Redis and T_BufferConsumer read
     * it in their constructors.
     */
    public static C_Config CONF;
    public static volatile int S_PROTO=-1;
    public static final String S_Version="1.0.0";  //** La version del pom.xml
    
    public static void main( String[] args ) throws Exception {
        // The first argument is the config path, with config.properties as the default.
        CONF=new C_Config( args.length>0?args[0]:"config.properties" );
        final String y_proto=CONF.getProtocolo();
        LOG.info( "IOP "+S_Version+" Protocolo: "+y_proto );
        if( y_proto.equals( "PROTOCOLO INVALIDO" ) ){
            LOG.error( "Corrija PROTOCOLO en la configuracion" );
            System.exit( 1 );
        }
        final T_Gestor y_gestor=new T_Gestor();
        y_gestor.start();
        T_Escuchador.S_ACOPLAR=true;
        y_gestor.join();  //** Hasta el apagado remoto
    }
    
}
