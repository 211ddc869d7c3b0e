/*
 * Converts between "m:ss" or "h:mm:ss" text and whole seconds.
 */
package unnamed;

public class TimeUtils {
	public static int parseDuration(String dur){
        // Two parts are minutes and seconds, so "4:05" gives 245 and "1:02:03" gives 3723. A
        // string with no colon throws ArrayIndexOutOfBoundsException.
        String[] lista = dur.split(":");
        int h = 0;
        int m;
        int s;
        if (lista.length < 3) {
        	m = Integer.parseInt(lista[0]);
            s = Integer.parseInt(lista[1]);	
        } else {
        	h = Integer.parseInt(lista[0]);
        	m = Integer.parseInt(lista[1]);
            s = Integer.parseInt(lista[2]);
        }
        
        return (h*60*60) + (m*60) + s;
    }
	
	public static String formatDuration(int time) {
		String resp = "";
		// Hours are left out at zero and not padded: 3723 gives "1:02:03" and 65 gives "01:05".
		int h = time/3600;
		int m = (time%3600)/60;
		int s = (time%3600)%60;
		if (h>0) {
			resp += h + ":"; 
		}
		if (m < 10) {
			resp += "0" + m;	
		} else {
			resp += "" + m;
		}
		resp += ":";
		if (s < 10) {
			resp += "0" + s;	
		} else {
			resp += "" + s;
		}
		
		return resp;
	}
}
