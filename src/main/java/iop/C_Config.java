/*
 * Loads a properties file once, then each getter reads the value in memory at call time, so a
 * change made through Actualizar shows on the next read. A missing key reads as an empty string,
 * so the integer getters then throw NumberFormatException. Actualizar either dumps every property
 * for "query" or replaces an existing key and rewrites the whole file.
 */
package iop;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

import protocol.C_Protocolo;

public final class C_Config {
    
    private final Properties PROPIEDADES=new Properties();
    private final String ARCHIVO;
    
    public C_Config( String _archivo ) throws IOException {
        ARCHIVO=_archivo;
        try( FileInputStream y_entt=new FileInputStream( ARCHIVO ) ){
            PROPIEDADES.load( y_entt );
        }
    }
    
        private String getValor( String _clave ){
            return PROPIEDADES.getProperty( _clave, "" ).trim();
        }
        
        private int getEntero( String _clave ){
            return Integer.parseInt( getValor( _clave ) );
        }
        
        private List <String> getLista( String _clave ){
            // "a, ,b" gives [a, b]. An empty value gives an empty list, because "".split yields
            // [""], which the filter drops.
            return Arrays.stream( getValor( _clave ).split( "," ) ).map( String::trim ).filter( I->!I.isEmpty() ).toList();
        }
    
    public int getPort(){ return getEntero( "PUERTO" ); }
    
    public int getTTL( String _clave ){ return getEntero( _clave ); }
    
    public List <String> getMonitorIP(){ return getLista( "MONITOR_IP" ); }
    
    public List <String> getNegraIP(){ return getLista( "NEGRA_IP" ); }
    
    public int getRedisFrec(){ return getEntero( "REDIS_FREC" ); }
    
    public int getRojaTimeOut(){ return getEntero( "ROJA_TIMEOUT" ); }
    
    public String getNombre(){ return getValor( "NOMBRE" ); }
    
    public String getProtocolo(){ return new C_Protocolo( getValor( "PROTOCOLO" ) ).getProtocolo(); }
    
    public int getMonitorError(){ return getEntero( "MONITOR_ERROR" ); }
    
    /**
     * Any value other than "true", ignoring case, reads as false, and that includes a missing key.
     */
    public boolean getACK(){ return Boolean.parseBoolean( getValor( "ACK" ) ); }
    
    public String getRedisHost(){ return getValor( "REDIS_HOST" ); }
    
    public int getRedisPort(){ return getEntero( "REDIS_PORT" ); }
    
    public String getCola(){ return getValor( "COLA" ); }
    
    public synchronized JSONObject Actualizar( String _param, String _val ){
        final JSONObject y_res=new JSONObject();
        if( _param.equals( "query" ) ){
            // Values are trimmed, the same as the getters return them.
            PROPIEDADES.stringPropertyNames().forEach( K->y_res.put( K, getValor( K ) ) );
            return y_res.put( "ok", true );
        }
        // Only keys already in the file can change, so this never adds a key.
        if( !PROPIEDADES.containsKey( _param ) ) return y_res.put( "ok", false );
        final Object y_previo=PROPIEDADES.setProperty( _param, _val );
        try( FileOutputStream y_salt=new FileOutputStream( ARCHIVO ) ){
            PROPIEDADES.store( y_salt, "IOP config" );
        }catch( IOException e ){
            // Puts back the earlier value so memory stays the same as the file, which was not
            // rewritten.
            PROPIEDADES.put( _param, y_previo );
            return y_res.put( "ok", false );
        }
        return y_res.put( "ok", true ).put( _param, _val );
    }
    
}
