/*
 * Checks that C_WatchDog.monitor sets T_Gestor.S_OFF to 1 only when the counter it was given has
 * not moved since the previous call.
 */
package process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class C_WatchDogTest {
    
    @Test
    void reiniciaSoloSinPayloadsDesdeLaUltimaVuelta(){
        final AtomicLong y_tot=new AtomicLong( 0 );
        final C_WatchDog y_watch=new C_WatchDog( y_tot );
        // S_OFF is static, so it is reset first; after adding 3 the first call sees progress and
        // the second sees none.
        T_Gestor.S_OFF=0;
        y_tot.addAndGet( 3 );
        y_watch.monitor();
        assertEquals( 0, T_Gestor.S_OFF );
        y_watch.monitor();
        assertEquals( 1, T_Gestor.S_OFF );
    }
    
}
