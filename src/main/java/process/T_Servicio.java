/*
 * Runs one remote admin session on an already open socket. It announces a token, then reads
 * byte-encoded lines, decodes each into a JSON command and answers on the same connection. The
 * session runs on its own virtual thread. Each line goes through Accion: a true result keeps
 * reading and a false result ends the session. Commands register or remove ids in Redis, list
 * them, send OTA through C_Contenedor, query or change the configuration, or set T_Gestor.S_OFF to
 * reboot or stop the server. Replies starting with "$<" are progress notes, and those starting
 * with "$>" carry JSON.
 */
package process;

import connections.C_Contenedor;

import database.C_Redis;
import database.I_RedisAB;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class T_Servicio {
    
    private final Logger LOG= C_Logger.getLogger( T_Servicio.class );    
    
    /**
     * Kept only as a Closeable, to be closed after both streams when the session ends.
     */
    private final Closeable SOC;
    private final BufferedInputStream ENTT;
    private final BufferedOutputStream SALT;
    private final C_Contenedor CONTE;
    /**
     * Holds the current decoded line; it is cleared at the start of each line and echoed back in
     * error replies.
     */
    private final StringBuilder ENTRADA=new StringBuilder();
    /**
     * Sent to the client in the opening token and used as the shift amount when decoding each
     * byte.
     */
    private final int CODE;
    
    public T_Servicio( Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, int _code, C_Contenedor _conte ){
        SOC=_soc;
        ENTT=_entt;
        SALT=_salt;
        CODE=_code;
        CONTE=_conte;
    }
 
    /**
     * Returns as soon as the virtual thread starts; that thread closes the streams and socket
     * itself when the session ends.
     */
    public void Servicio(){
        LOG.info( "Servicio Remoto Activo" );
        final Thread y_servicio=Thread.ofVirtual().unstarted( () -> {
            int y_byte, y_ab;
            try{
                WritePort( "$>{token:"+CODE+"}" );
                Loop:
                while( true ){            
                    if( !ENTRADA.isEmpty() ) ENTRADA.setLength( 0 );
                    while( true ){
                        y_byte=ENTT.read();
                        // At end of stream the partial line still goes to Accion; an empty line
                        // fails to parse, which ends the session.
                        if( y_byte<0 ) break; // == Fin de Stream
                        //** Rotacion de bits segun CODE
                        y_ab=y_byte&0x0F;
                        y_ab<<=8-CODE;
                        y_ab&=0xFF;
                        y_byte=y_ab|( y_byte>>>CODE );
                        // The newline test uses the decoded value, so a line ends only where a
                        // byte decodes to 10.
                        if( y_byte==10 ) break; // == NewLine
                        // Only printable ASCII is kept, so a decoded carriage return or tab is
                        // dropped rather than breaking the JSON.
                        if( y_byte>=32 && y_byte<=126 ) ENTRADA.append( (char) y_byte );
                    }
                    if( !Accion() ){ 
                        WritePort( "$<bye" );
                        break Loop;
                    }
                }
            }catch( Exception e ){ LOG.error( "Servicio se desconecto involuntariamente: ".concat(  e.getMessage() ) ); }
            // Runs after the loop, whether the session ended through Accion or through an
            // exception.
            CerrarSocket();
            LOG.info( "Servicio Desconectado" );
        });
        y_servicio.start();
    }
        
        /**
         * Parses ENTRADA as a JSON object and dispatches on its lower-cased accion. Returns true
         * to keep the session; returns false after reboot, after shutdown, or after a caught
         * parse, number or write error.
         */
        private boolean Accion()throws Exception{
            try{
                final JSONObject y_acc=new JSONObject( ENTRADA.toString() );
                // A well-formed object without accion gets an error reply, but the session goes
                // on.
                if( !y_acc.has( "accion" ) ){
                    WriteError( "Corrija falta de <accion>: " );
                    LOG.info( "Error de Falta de ACCION: "+ENTRADA );
                    return true;
                }
                switch ( y_acc.getString( "accion" ).toLowerCase() ){
                    //**** gestion de los VID remotos
                    case "alta":{
                        final JSONObject y_alta=new JSONObject().put( "acc", "alta" );
                        WritePort( "$<Proceso de Alta... Espere Respuesta!" );
                        if( y_acc.has( "vid" ) ){
                            // Each request opens its own Redis connection, which is closed when
                            // the block ends.
                            try( I_RedisAB y_red = new C_Redis ( "vid" ) ){ 
                                // vid may be text or a number; a number is sent as its decimal
                                // text, so 123 becomes "123". Any other type leaves msg unset, and
                                // the reply is just {"acc":"alta"}.
                                if( y_acc.get( "vid" )instanceof String ) y_alta.put( "msg", y_red.setVIdAB( y_acc.getString( "vid" ) ) );
                                else if( y_acc.get( "vid" )instanceof Number ) y_alta.put( "msg", y_red.setVIdAB( String.valueOf( y_acc.getLong( "vid" ) ) ) );
                                WritePort( "$>".concat( y_alta.toString() ) );
                                LOG.info( "Alta VId: "+ENTRADA );
                            }catch( Exception e ){
                                WriteError( "Proceso de Alta <vid>:" );
                                LOG.info( "Error del proceso de Alta: "+ENTRADA );
                            }
                        }else WriteError( "Alta, Corrija falta de <vid>:" ); 
                        return true;
                    }
                    case "baja":{
                        final JSONObject y_baja=new JSONObject().put( "acc", "baja" );
                        WritePort( "$<Proceso de Baja... Espere Respuesta!" );
                        if( y_acc.has( "vid" ) ){
                            try( I_RedisAB y_red=new C_Redis ( "vid" ) ){
                                // Removal uses the same setVIdAB call with a "!" prefix, so vid 42
                                // is sent as "!42".
                                if( y_acc.get( "vid" )instanceof String ) y_baja.put( "msg", y_red.setVIdAB( "!"+y_acc.getString( "vid" ) ) );
                                else if( y_acc.get( "vid" )instanceof Number ) y_baja.put( "msg", y_red.setVIdAB( "!"+y_acc.getLong( "vid" ) ) );
                                WritePort( "$>".concat( y_baja.toString() ) );
                                LOG.info( "Baja VId: "+ENTRADA );
                            }catch( Exception e ){
                                WriteError( "Proceso de Baja <vid>:" );
                                LOG.info( "Error del proceso de Baja: "+ENTRADA );    
                            }
                        }else WriteError( "Baja, Corrija falta <vid>: " );
                        return true;
                    }
                    //**** General y administradores Cloud
                    case "version":
                        WritePort( "$>{\"ver\":\""+Iop.S_Version+"\"}" );
                        return true;
                    case "lista":
                        WritePort( "$<Proceso de Lista de moviles... Espere Respuesta!" );
                        try( I_RedisAB y_red = new C_Redis ( "vid" ) ){
                            // The whole id list is sent as a single "$>" line.
                            WritePort( "$>".concat( y_red.ListVIds().toString() ) );
                        }catch( Exception e ){
                            WriteError( "Proceso de Listado de Moviles" );
                            LOG.info( "Error del proceso de Lista de VIDs: "+ENTRADA );
                        }
                        return true;
                    case "ota":{
                        long y_vid;
                        final JSONObject y_ota=new JSONObject().put( "acc", "ota" );
                        if( !y_acc.has( "vid" ) ) WriteError( "Corrija <vid> de OTA: " );
                        else if( !y_acc.has( "ota" ) ) WriteError( "Corrija <ota>: " );
                        else{
                            boolean y_rota=false;
                            WritePort( "$<Enviando OTA... Espere Respuesta!" );
                            y_vid=0;
                            // A numeric string is parsed, while text such as "abc" throws
                            // NumberFormatException, which is caught below and ends the session. A
                            // zero or negative vid, or a vid of another type, skips sending and
                            // gets the failure reply.
                            if( y_acc.get( "vid" ) instanceof Number ) y_vid=y_acc.getLong( "vid" );
                            else if( y_acc.get( "vid" ) instanceof String ) y_vid=Long.parseLong( y_acc.getString( "vid" ) );
                            // tag is optional and defaults to an empty string.
                            if( y_vid>0 ) y_rota=CONTE.EnviarOTA( y_vid, y_acc.getString( "ota" ), (y_acc.has( "tag" ))?y_acc.getString( "tag" ):"" );
                            if( y_rota ){
                                y_ota.put( "msg", y_acc.getString( "ota" )+" Enviado" );
                                WritePort( "$>".concat( y_ota.toString() ) );
                                LOG.info( "OTA a sido Enviado: "+ENTRADA );
                            }else{
                                WriteError( "OTA No pudo ser enviado, Corrija o intente mas tarde" );
                                LOG.info( "OTA NO pudo ser Enviado: "+ENTRADA );    
                            }
                        }
                        return true;
                    }
                    case "config":
                        // A missing mov is treated as a query.
                        if( !y_acc.has( "mov" ) ) y_acc.put( "mov", "query" ); 
                        switch( y_acc.getString( "mov" ) ){
                            case "query":{
                                WritePort( "$<Query al Archivo [config.properties]... Espere Respuesta!" );
                                // Actualizar answers with an ok flag, which is removed before the
                                // result is relayed with acc set; a missing ok makes getBoolean
                                // throw JSONException.
                                final JSONObject y_con=Iop.CONF.Actualizar( "query", "" );
                                if( y_con.getBoolean( "ok" ) ){
                                    y_con.remove( "ok" );
                                    y_con.put( "acc", "query" );
                                    WritePort( "$>".concat( y_con.toString() ) );
                                }else WriteError( "No hay resultados de Configuracion" );
                                break;
                            }
                            case "update":
                                if( y_acc.has( "param" ) ){
                                    if( y_acc.has( "val" ) ){
                                        WritePort( "$<Modificacion del [config.properties]... Espere Respuesta!" );
                                        // val goes through toString, so numbers and booleans are
                                        // accepted; e.g. 30 is passed as "30".
                                        final JSONObject y_con=Iop.CONF.Actualizar( y_acc.getString( "param" ), y_acc.get( "val" ).toString() );
                                        if( y_con.getBoolean( "ok" ) ){
                                            y_con.remove( "ok" ); 
                                            y_con.put( "acc", "conf" );
                                            WritePort( "$>".concat( y_con.toString() ) );
                                            LOG.info( "Se modifico [config.properties] "+ENTRADA );
                                        }else{
                                            WriteError( "No fue posible modificae la Configuracion" );
                                            LOG.info( "No fue posible modificar [config.properties] "+ENTRADA );
                                        }
                                    }else{
                                        WriteError( "[config.properties] <val:.> requerido: " );
                                        LOG.info( "[config.properties] <val:.> no incluido"+ENTRADA );
                                    }
                                }else{ 
                                    WriteError( "[config.properties] <param:.> requerido: " );
                                    LOG.info( "[config.properties] <param:.> no incluido"+ENTRADA );
                                }
                            break;
                            // Any other mov value gets an error reply, and the session continues.
                            default:{ 
                                WriteError( "[config.properties] <val:.> requerido: " );
                                LOG.info( "[config.properties] <val:.> no incluido"+ENTRADA );
                            }
                        }
                        return true;
                    case "reboot":
                        WritePort( "$<Reboot now..." );
                        LOG.info( "REBOOT Aplicado..." );
                        // A positive value makes T_Gestor close the listener and rebuild the
                        // server; the session then ends.
                        T_Gestor.S_OFF=1;
                        return false;
                    case "exit":
                    case "fin":
                    case "salir":
                    case "bye":
                    case "off":
                    case "apagar":
                    case "shutdown":
                        WritePort( "$<Apagando!" );
                        LOG.info( "APAGADO REMOTO..." );
                        // A negative value also ends the restart loop in T_Gestor, stopping the
                        // server.
                        T_Gestor.S_OFF=-1;
                        return false;
                    default:
                        WriteError( "<accion> " );
                        LOG.info( "Error en JSON del Servicio Remoto" );
                        return true;
                }
            }catch( IOException | NumberFormatException | JSONException e ){
                WriteError( "Comando Sintaxis JSON:  CORRIJA " );
                LOG.info( "Error de sintaxis JSON en comando accion"+ENTRADA );
            }
            return false;
        }
        
        private void WritePort( String y_msg )throws IOException{
            // Flushing each message lets the client see progress notes before slow Redis or OTA
            // work finishes; the text is encoded with the platform default charset.
            SALT.write( y_msg.concat( "\n" ).getBytes() );
            SALT.flush();
        }
        
        private void WriteError( String _err )throws IOException{
            // ENTRADA is escaped by JSONObject.quote while _err is inserted as is, e.g.
            // {"err":"<accion> ", "acc":"{\"accion\":\"x\"}"}.
            WritePort( "$>{\"err\":\""+_err+"\", \"acc\":"+JSONObject.quote( ENTRADA.toString() )+"}" );
        }
        
        private void CerrarSocket(){
            try{
                // Streams are closed before the socket; a failure on the streams is logged, and
                // closing the socket is still tried.
                ENTT.close();
                SALT.close();
            }catch( IOException e ){ LOG.error( "Confusion en el cierre de Stream del SERVICIO..." ); }
            try{ SOC.close(); }catch( IOException e ){ LOG.error( "Confusion en el cierre de Socket del SERVICIO..." ); }
        }
        
}
