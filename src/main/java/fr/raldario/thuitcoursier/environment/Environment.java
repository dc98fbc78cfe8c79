/*
 * Keeps app-wide static settings and, per instance, a lab value that feeds both the client name
 * and the server URL. The driver is stored as the inherited user.
 */
package fr.raldario.thuitcoursier.environment;

import fr.raldario.core.dao.environment.AbstractEnvironment;
import fr.raldario.thuit_core.beans.DriverBeans;

import java.util.regex.Pattern;

public class Environment extends AbstractEnvironment {
	
	public static Long ROOT_APPLICATION = -264L;
    public static String URL;

    public static String VERSION_NAME;
    public static String VERSION_DISPLAY;
    public static int VERSION_CODE;
    public static String API = "/cxf/6.0/";
    public static String LABORATORY;
    public static String LOGIN;
    public static String PASSWORD;
    public static boolean DEBUG;
    
    private String mLabo;
    
    public String getLabo() {
    	return mLabo;
    }
    
    public void setLabo(String labo) {
    	mLabo = labo;
    	// SI on se réfère à l'hôte plutôt que du Labo
    	if (labo.contains(".")) {
    		labo = labo.split(Pattern.quote("."))[0]; // supprime tout ce qu'il y a après le premier '.'
    		
    		if (labo.startsWith("http://")) {
    			labo = labo.replaceFirst(Pattern.quote("http://"), "");
    		} else if (labo.startsWith("https://")) {
    			labo = labo.replaceFirst(Pattern.quote("https://"), "");
    		} 
    	} 
    	setClient(labo); 
    }
    
    @Override
    public String getUrl() {
    	if (mLabo.contains(".")) {
    		if (!mLabo.startsWith("http://") && !mLabo.startsWith("https://")) {
    			return "https://" + mLabo;
    		} else {
    			return mLabo;
    		}
    	} else {
    		return String.format(mUrl, mClient);
    	}
    }
    
    public DriverBeans getDriver() {
    	return (DriverBeans) getUser();
    }
    
    public void setDriver(DriverBeans driver) {
    	setUser(driver);
    }
}
