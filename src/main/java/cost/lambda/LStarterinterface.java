package cost.lambda;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;

/**
 * Services that the hosting environment provides to widgets, whether or not it runs as an applet.
 * Widgets reach it through their base to get the default LBase.
 */
public interface LStarterinterface {


////////////////////////////////////////////
// STARTER SERVICE METHODS
///////////////////////////////////////////
 /** Returns true if running as an applet */
public boolean isApplet();

 /** Return the Component of class Component on wich all graphics operation are referred  */
public Component GetComponent();

 /** Returns the default Base to be used from the context  */
public LBase GetLBase();

 /** Creates the Image (if possible) to the local directory of applet.*/
public Image GetImage(String file);

 /** Creates the Image (if possible) in memory */
public Image CreateImage(int width, int height);

 /** Creates the AudioClip (if possible) to the local directory of applet.*/
public AudioClip GetSound(String file);

 /** Executes the given command.*/
public boolean Execute(String command,boolean showoutput);

 /** Invoke the WebBrowser to get the url*/
public boolean GoToURL(String url, String frame) ;

 /** Make some log about the services of starter */
public void Log(String about,String desc); // notifica funzioni usate di starter

}
