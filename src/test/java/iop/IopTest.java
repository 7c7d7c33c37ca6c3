/*
 * Checks the admin channel of a gateway on port 15025: version, error replies, config query and
 * update, and alta, baja and lista on the "vid" hash. Reply lines start with "$>", so their JSON
 * is parsed after substring(2). An invalid protocol is tried in a separate JVM. Only
 * apagadoTerminaMain has an order, the last one, because it shuts down the shared gateway.
 */
package iop;

import static iop.C_Prueba.Admin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

//** Arranque, administracion basica, config y alta/baja/lista sobre el gateway arrancado como Iop.main
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class IopTest {
    
    /**
     * Full VID as a string; the tests also use the short VID 101.
     */
    private static final String VID="860000000000101";
    
    @BeforeAll
    static void Arrancar() throws Exception {
        C_Prueba.Arrancar( Map.of( "PUERTO", "15025", "COLA", "iop:prueba:iop" ) );
        // Both forms are deleted so that the first alta finds neither registered.
        C_Prueba.S_REDIS.hdel( "vid", VID, "101" );
    }
    
    @AfterAll
    static void Limpiar(){
        C_Prueba.S_REDIS.hdel( "vid", VID, "101" );
    }
    
    @Test
    void administracionBasica() throws Exception {
        assertEquals( List.of( "$>{\"ver\":\""+Iop.S_Version+"\"}" ), Admin( "{\"accion\":\"version\"}" ) );
        // A request without accion gets an error line whose JSON echoes the request under acc.
        final JSONObject y_err=new JSONObject( Admin( "{\"vid\":1}" ).get( 0 ).substring( 2 ) );  //** el error es JSON y trae la entrada
        assertTrue( y_err.getString( "err" ).contains( "Corrija falta de <accion>" ) );
        assertEquals( "{\"vid\":1}", y_err.getString( "acc" ) );
        final List <String> y_res=Admin( "no es json" );
        assertTrue( y_res.get( 0 ).contains( "Comando Sintaxis JSON" ) );
        // A non-JSON line ends the session, and Admin picks up the "$<bye" that follows the error.
        assertEquals( "$<bye", y_res.get( 1 ) );
    }
    
    @Test
    void configConsultaYModifica() throws Exception {
        final JSONObject y_con=new JSONObject( Admin( "{\"accion\":\"config\"}" ).get( 1 ).substring( 2 ) );
        assertEquals( "15025", y_con.getString( "PUERTO" ) );
        assertEquals( 15, y_con.length() );  //** las 14 claves y "acc"
        // The update returns the value as a string and rewrites the temp config file; TTL stays 77
        // for the rest of this class.
        assertTrue( Admin( "{\"accion\":\"config\",\"mov\":\"update\",\"param\":\"TTL\",\"val\":77}" ).get( 1 ).contains( "\"TTL\":\"77\"" ) );
        assertTrue( Files.readString( C_Prueba.S_CONFIG ).contains( "TTL=77" ) );
        // An unknown param is rejected and is not written to the file, as checked below.
        assertTrue( Admin( "{\"accion\":\"config\",\"mov\":\"update\",\"param\":\"NADA\",\"val\":1}" ).get( 1 ).contains( "\"err\"" ) );
        assertTrue( Admin( "{\"accion\":\"config\",\"mov\":\"update\",\"param\":\"TTL\"}" ).get( 0 ).contains( "<val:.> requerido" ) );
        assertTrue( Admin( "{\"accion\":\"config\",\"mov\":\"update\",\"val\":1}" ).get( 0 ).contains( "<param:.> requerido" ) );
        assertTrue( Admin( "{\"accion\":\"config\",\"param\":\"TTL\"}" ).get( 1 ).contains( "\"acc\":\"query\"" ) );  //** sin mov es consulta
        assertFalse( Files.readString( C_Prueba.S_CONFIG ).contains( "NADA" ) );
    }
    
    @Test
    void altaBajaLista() throws Exception {
        assertEquals( "$>{\"acc\":\"alta\",\"msg\":\"VID "+VID+" registrado\"}", Admin( "{\"accion\":\"alta\",\"vid\":"+VID+"}" ).get( 1 ) );
        // The number and the string form of the VID name one entry, so the second alta reports it
        // already registered.
        assertTrue( Admin( "{\"accion\":\"alta\",\"vid\":\""+VID+"\"}" ).get( 1 ).contains( "ya estaba registrado" ) );
        assertTrue( Admin( "{\"accion\":\"lista\"}" ).get( 1 ).contains( "\""+VID+"\"" ) );
        assertTrue( Admin( "{\"accion\":\"baja\",\"vid\":\""+VID+"\"}" ).get( 1 ).contains( "dado de baja" ) );
        assertTrue( Admin( "{\"accion\":\"baja\",\"vid\":\""+VID+"\"}" ).get( 1 ).contains( "no estaba registrado" ) );
        // After baja the VID no longer appears in lista.
        assertFalse( Admin( "{\"accion\":\"lista\"}" ).get( 1 ).contains( VID ) );
        assertTrue( Admin( "{\"accion\":\"alta\",\"vid\":101}" ).get( 1 ).contains( "VID 101 registrado" ) );  //** un vid corto llega como Integer
        assertTrue( Admin( "{\"accion\":\"baja\",\"vid\":101}" ).get( 1 ).contains( "VID 101 dado de baja" ) );
        assertTrue( Admin( "{\"accion\":\"alta\"}" ).get( 1 ).contains( "Alta, Corrija falta de <vid>" ) );
        assertTrue( Admin( "{\"accion\":\"baja\"}" ).get( 1 ).contains( "Baja, Corrija falta <vid>" ) );
    }
    
    @Test
    void protocoloInvalidoTerminaConUno() throws Exception {
        final Path y_mal=Files.createTempFile( "iop", ".properties" );
        // Run as a separate JVM, so its exit value of 1 can be read without ending the gateway
        // that the other tests share.
        Files.writeString( y_mal, Files.readString( C_Prueba.S_CONFIG ).replaceAll( "PROTOCOLO=\\w+", "PROTOCOLO=99" ) );
        final Process y_pro=new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                "-cp", System.getProperty( "java.class.path" ), "iop.Iop", y_mal.toString() ).start();
        assertTrue( y_pro.waitFor( 30, TimeUnit.SECONDS ) );
        assertEquals( 1, y_pro.exitValue() );
    }
    
    @Test
    @Order( Integer.MAX_VALUE )
    void apagadoTerminaMain() throws Exception {
        assertEquals( "$<bye", Admin( "{\"accion\":\"apagar\"}" ).get( 1 ) );
        // Gives Iop.main up to 15 s to return after apagar.
        C_Prueba.S_MAIN.join( 15000 );
        assertFalse( C_Prueba.S_MAIN.isAlive() );
    }
    
}
