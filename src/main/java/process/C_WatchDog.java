/*
 * Asks T_Gestor for a restart, through S_OFF=1, whenever the shared counter has not grown since
 * the previous monitor call.
 */
package process;

import java.util.concurrent.atomic.AtomicLong;

public class C_WatchDog {
    
    private final AtomicLong TOT;
    private long x_tot=0;
         
    public C_WatchDog( AtomicLong _tot ){ TOT=_tot; }
    
     
    public void monitor(){
        if( TOT.get() <= x_tot )  T_Gestor.S_OFF=1;  //** Reset por inactividad
        x_tot=TOT.get();
    }
    
    
}
