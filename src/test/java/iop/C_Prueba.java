package iop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

//** Ayudante de las pruebas: un gateway arrancado como Iop.main, un cliente de administracion y un rastreador TOPFLY
public final class C_Prueba {
    
    /**
     * Temp copy of the config; the gateway writes "config update" changes into it.
     */
    public static Path S_CONFIG;
    public static Thread S_MAIN;
    public static Jedis S_REDIS;
    
    //** Copia config.properties con los cambios dados y arranca el gateway
    public static void Arrancar( Map <String, String> _cambios ) throws Exception {
        final Properties y_prop=new Properties();
        try( InputStream y_entt=Files.newInputStream( Path.of( "config.properties" ) ) ){ y_prop.load( y_entt ); }
        y_prop.putAll( _cambios );
        S_CONFIG=Files.createTempFile( "iop", ".properties" );
        // Writing to a temp file keeps the repository's config.properties unchanged.
        try( var y_salt=Files.newOutputStream( S_CONFIG ) ){ y_prop.store( y_salt, "prueba" ); }
        S_MAIN=new Thread( () -> {
            // An exception here only ends this thread; the tests then fail by timeout in
            // EsperarEnLinea.
            try{ Iop.main( new String[]{ S_CONFIG.toString() } ); }catch( Exception e ){ throw new RuntimeException( e ); }
        } );
        S_MAIN.start();
        EsperarEnLinea();
        S_REDIS=new Jedis( Iop.CONF.getRedisHost(), Iop.CONF.getRedisPort() );
        // Removes queue entries and red-list entries left by earlier runs that would break the
        // counts and IP checks.
        S_REDIS.del( Iop.CONF.getCola() );
        S_REDIS.keys( "roja:127.*" ).forEach( S_REDIS::del );
    }
    
    public static void EsperarEnLinea() throws InterruptedException {
        Esperar( () -> {
            try{ Admin(); return true; }catch( Exception e ){ return false; }  //** un '$' no deja la IP en lista roja
        } );
    }
    
    public static void Esperar( BooleanSupplier _cond ) throws InterruptedException {
        // Polls every 100 ms for up to 15 s, then fails the test.
        final long y_fin=System.currentTimeMillis()+15000;
        while( !_cond.getAsBoolean() ){
            assertTrue( System.currentTimeMillis()<y_fin, "tiempo agotado" );
            Thread.sleep( 100 );
        }
    }
    
    //** Los payloads publicados en la COLA, esperando que haya al menos _n
    public static List <JSONObject> Cola( int _n ) throws InterruptedException {
        // Returns the whole list, which may hold more than _n entries; _n=0 returns at once.
        Esperar( () -> S_REDIS.llen( Iop.CONF.getCola() )>=_n );
        final List <JSONObject> y_res=new ArrayList<>();
        S_REDIS.lrange( Iop.CONF.getCola(), 0, -1 ).forEach( P->y_res.add( new JSONObject( P ) ) );
        return y_res;
    }
    
    //** Sesion de administracion: '$', token y cada comando rotado, en dos segmentos; devuelve las lineas de respuesta
    public static List <String> Admin( String... _cmds ) throws Exception {
        final List <String> y_res=new ArrayList<>();
        try( Socket y_soc=new Socket( "localhost", Iop.CONF.getPort() ) ){
            y_soc.setSoTimeout( 5000 );
            y_soc.getOutputStream().write( '$' );
            final String y_token=Linea( y_soc.getInputStream() );
            // The digits in the token give the bit rotation applied to every byte sent.
            final int y_n=Integer.parseInt( y_token.replaceAll( "\\D", "" ) );
            for( String y_cmd:_cmds ){
                final byte[] y_bytes=( y_cmd+"\n" ).getBytes();
                // Rotates each byte left by y_n bits. Example: with y_n=1, '{' (0x7B) becomes
                // 0xF6.
                for( int y_i=0; y_i<y_bytes.length; y_i++ ) y_bytes[y_i]=(byte)( ( y_bytes[y_i]&0xFF )<<y_n|( y_bytes[y_i]&0xFF )>>>( 8-y_n ) );
                // Split after the fourth byte to test reassembly; each command plus its newline
                // must be at least 4 bytes, or this write throws.
                y_soc.getOutputStream().write( y_bytes, 0, 4 );
                Thread.sleep( 100 );
                y_soc.getOutputStream().write( y_bytes, 4, y_bytes.length-4 );
                String y_lin;
                do{
                    y_lin=Linea( y_soc.getInputStream() );
                    y_res.add( y_lin );
                }while( !y_lin.startsWith( "$>" ) && !y_lin.equals( "$<bye" ) && !y_lin.isEmpty() );
            }
            if( !y_res.isEmpty() && y_res.getLast().startsWith( "$>{\"err\"" ) ){  //** tras un error puede venir "$<bye"
                y_soc.setSoTimeout( 300 );
                try{ y_res.add( Linea( y_soc.getInputStream() ) ); }catch( SocketTimeoutException e ){ }
            }
        }
        return y_res;
    }
    
        private static String Linea( InputStream _entt ) throws IOException {
            final StringBuilder y_lin=new StringBuilder();
            int y_b;
            while( ( y_b=_entt.read() )>=0 && y_b!='\n' ) y_lin.append( (char) y_b );
            return y_lin.toString();
        }
    
    //** Rastreador: socket desde la IP local dada (127.0.0.x)
    public static Socket Rastreador( String _ip ) throws IOException {
        final Socket y_soc=new Socket();
        // Binding to a chosen 127.0.0.x source lets the red-list, blacklist and monitor rules see
        // different client IPs.
        y_soc.bind( new InetSocketAddress( _ip, 0 ) );
        y_soc.connect( new InetSocketAddress( "localhost", Iop.CONF.getPort() ) );
        y_soc.setSoTimeout( 2000 );
        return y_soc;
    }
    
    //** Lee lo que llegue: hex, "" en cierre y "-" sin respuesta
    public static String Leer( Socket _soc ) throws IOException {
        // A single read of up to 64 bytes: longer or split replies may come back only in part.
        final byte[] y_buf=new byte[64];
        try{
            final int y_n=_soc.getInputStream().read( y_buf );
            return y_n<0?"":HexFormat.of().withUpperCase().formatHex( y_buf, 0, y_n );
        }catch( SocketTimeoutException e ){ return "-"; }
    }
    
    public static String Enviar( Socket _soc, byte[] _trama ) throws IOException {
        _soc.getOutputStream().write( _trama );
        return Leer( _soc );
    }
    
    //** La trama en dos segmentos, como puede llegar por la red
    public static String Partida( Socket _soc, byte[] _trama ) throws Exception {
        _soc.getOutputStream().write( _trama, 0, 8 );
        Thread.sleep( 200 );
        return Enviar( _soc, Arrays.copyOfRange( _trama, 8, _trama.length ) );
    }
    
    //** Trama TOPFLY: cabecera, tipo, largo, tango, VID en BCD y cuerpo de (_largo-15) bytes
    public static byte[] Trama( int _cab, int _tipo, int _tango, long _vid, int _largo ){
        // The buffer is _largo bytes long, so the body after the 15-byte header stays zero until
        // Poner writes into it.
        return ByteBuffer.allocate( _largo ).put( (byte)_cab ).put( (byte)_cab ).put( (byte)_tipo )
                .putShort( (short)_largo ).putShort( (short)_tango )
                .put( HexFormat.of().parseHex( String.format( "%016d", _vid ) ) ).array();
    }
    
    //** Escribe _hex desde la posicion (base 1) de la trama
    public static byte[] Poner( byte[] _trama, int _pos, String _hex ){
        final byte[] y_dat=HexFormat.of().parseHex( _hex );
        // Writes into the given array and returns it; callers clone first when they want to keep
        // the original.
        System.arraycopy( y_dat, 0, _trama, _pos-1, y_dat.length );
        return _trama;
    }
    
    //** Altitud, longitud y latitud en float little-endian, velocidad x10 y azimut en BCD
    public static String Coordenadas( float _lat, float _lon, float _alt, String _vel, String _azm ){
        // 12 float bytes plus 2 speed bytes and 2 azimuth bytes, 16 bytes in all: at position 29
        // this fills a 44-byte frame exactly (28+16).
        return HexFormat.of().formatHex( ByteBuffer.allocate( 12 ).order( ByteOrder.LITTLE_ENDIAN )
                .putFloat( _alt ).putFloat( _lon ).putFloat( _lat ).array() )+_vel+_azm;
    }
    
}
