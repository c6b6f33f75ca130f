/*
 * Runs a desktop window that hosts an embedded browser on bankURL and gives pages from that origin
 * a set of JavaScript functions backed by the shared scApplet instance, covering card login, XML
 * signing and encryption, zipping and local file access. createBrowserInstance reads a proxy
 * choice from a file in the user's home, builds the engine and browser, and registers callbacks
 * for popups, mailto links, downloads, alerts, printing and script injection. It then builds the
 * main frame and menu and finally loads bankURL. All state lives in static fields shared by these
 * callbacks, so the engine, browser, menu items and culture must be assigned before any listener
 * that reads them fires. setProxy writes a new proxy choice and exits, and that choice takes
 * effect on the next start.
 */
package loadingurl;

import UI.SCApplet;

import Utils.Base64Utils;
import Utils.UnicodeUtil;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.AlertCallback;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.callback.PrintCallback;
import com.teamdev.jxbrowser.browser.callback.PrintHtmlCallback;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadUpdated;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.proxy.AutoDetectProxyConfig;
import com.teamdev.jxbrowser.net.proxy.CustomProxyConfig;
import com.teamdev.jxbrowser.net.proxy.DirectProxyConfig;
import com.teamdev.jxbrowser.print.ColorModel;
import com.teamdev.jxbrowser.print.Orientation;
import com.teamdev.jxbrowser.print.PageRange;
import com.teamdev.jxbrowser.print.PaperSize;
import com.teamdev.jxbrowser.print.PrintJob;
import com.teamdev.jxbrowser.print.SystemPrinter;
import com.teamdev.jxbrowser.print.SystemPrinter.HtmlSettings;
import com.teamdev.jxbrowser.print.event.PrintCompleted;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFICorporate {
	static Browser browser;
	static Engine engine;
	static BrowserView browserView;
	/**
	 * Every injected JavaScript function calls this one instance, so any state it keeps is shared
	 * across all pages, frames and reloads.
	 */
	static SCApplet scApplet = new SCApplet();
	/**
	 * These menu items stay null until the main frame is built; the LogIn bridge function sets
	 * their texts, so it depends on that frame already existing.
	 */
	static JMenuItem openLanguageMenu = null;
	static JMenuItem proxySettingsAction = null;
	static JMenuItem printSettingsAction = null;
	/**
	 * Replaced at menu construction by an item whose text comes from the resource bundle.
	 */
	static JMenuItem exitAction = new JMenuItem("Izlaz");
	static JMenuItem clearCacheMenu = null;	
	/**
	 * Held as language-country and split at the last dash, so "sr-Latn-CS" becomes language
	 * "sr-Latn" and country "CS".
	 */
	static String culture = "sr-Latn-CS";
	/**
	 * The proxy host and port are used only when selectedOption is 4; for the other options
	 * setProxy stores an empty address and port 0.
	 */
	static String address = "";
	static int port;
	/**
	 * Proxy mode read from the settings file: 1 keeps the default engine, 2 auto-detects the
	 * proxy, 3 connects directly, and 4 uses address and port as a custom proxy.
	 */
	static int selectedOption = 1;
	/**
	 * True only while setProxy runs. When it is false, createBrowserInstance builds a new main
	 * frame; when it is true, it puts the view into the existing frame.
	 */
	static Boolean proxyHasBeenSet = false;
	static Boolean cancellButtonHasBeenPressed = false;
	/**
	 * Set only after all three stored lines have parsed. Otherwise the default engine and browser
	 * are kept.
	 */
	static Boolean proxyParametersHasBeenStore = false;
	static JFrame frame;
	/**
	 * Written by each popup on the Swing thread, so it holds the URL of the most recent popup.
	 */
	static String popupURL;
	/**
	 * The ebanking.url system property overrides the default. The value is both the start page and
	 * the origin that isBankURL compares against.
	 */
	static String bankURL = System.getProperty("ebanking.url", "https://ebanking.example/CorporateNonBrowserV4");
	/**
	 * Lower-cased once. Platform checks throughout match substrings such as "win", "mac", "nix"
	 * and "nux".
	 */
	static String os = System.getProperty("os.name").toLowerCase();

	/**
	 * Sets the default Locale from culture before anything reads the resource bundle, then hands
	 * control to createBrowserInstance.
	 */
	public static void main(String[] args) throws InterruptedException, IOException, Exception{
		String language = "sr-Latn";
		String country = "CS";			
		// A culture with no dash, or with a dash only at index 0, keeps the "sr-Latn"/"CS"
		// defaults.
		if(culture.lastIndexOf('-') > 0) {
			language = culture.substring(0, culture.lastIndexOf('-'));
			country = culture.substring(culture.lastIndexOf('-') + 1);
		}
		
		Locale.setDefault(new Locale(language, country));
	    
		createBrowserInstance();	
	}
	
	/**
	 * Builds the engine and browser, registers every callback, builds or reuses the frame, and
	 * only then loads bankURL, so the handlers and injected functions are in place for the first
	 * page.
	 */
	public static void createBrowserInstance() throws InterruptedException, IOException {
		// The engine reads its license key from this system property, so the property must be set
		// before Engine.newInstance.
		System.setProperty("jxbrowser.license.key", "YOUR_JXBROWSER_LICENSE_KEY");
		// This default engine is used for option 1 or when no settings are stored. Options 2 to 4
		// close it and build another.
		engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).build());
		
		
		try {
			// Stored proxy settings: option, address and port, one per line.
			String readProxySettings = readProxyFile();
			// readProxyFile ends each line with the platform line separator. On Windows that
			// leaves a trailing carriage return on each part, which trim() removes before the
			// number parse.
			String [] proxyParameters = readProxySettings.split("\n");
			// Any failure here is swallowed by the empty catch and leaves
			// proxyParametersHasBeenStore false: a missing file, fewer than three lines, or a
			// non-numeric option or port.
			selectedOption = new Integer(proxyParameters[0].trim());
			address = proxyParameters[1].trim();
			port = new Integer(proxyParameters[2].trim());		
			proxyParametersHasBeenStore = true;
		} catch(Exception ex) {
		}
		
		if(proxyParametersHasBeenStore == false) {
			browser = engine.newBrowser();
			browserView = BrowserView.newInstance(browser);
		} else {
			
			if(selectedOption == 1) {
				browser = engine.newBrowser();
				browserView = BrowserView.newInstance(browser);
			} else if(selectedOption == 2) {
				// The first engine is closed before its replacement is made. The replacement keeps
				// its data in "user-data-dir-one" relative to the working directory and runs in
				// incognito mode.
				engine.close();
				engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).userDataDir(new File("user-data-dir-one").toPath())
						.enableIncognito().build());
				engine.proxy().config(AutoDetectProxyConfig.newInstance());
				browser = engine.newBrowser();
				browserView = BrowserView.newInstance(browser);
			} else if(selectedOption == 3) {
				engine.close();
				engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).userDataDir(new File("user-data-dir-one").toPath())
						.enableIncognito().build());
				engine.proxy().config(DirectProxyConfig.newInstance());
				browser = engine.newBrowser();
				browserView = BrowserView.newInstance(browser);
			} else if(selectedOption == 4) {
				// With address h and port 8080 this gives
				// "http=h:8080;https=h:8080;ftp=h:8080;socks=h:8080". The "<local>" bypass rule
				// sends plain hostnames without a dot straight to their server.
				String proxyRules = "http=" + address + ":" + port + ";https=" + address + ":" + port + ";ftp=" + address + ":" + port + ";socks=" + address + ":" + port;	
				String bypassRules = "<local>";
				engine.close();
				engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).userDataDir(new File("user-data-dir-one").toPath())
						.enableIncognito().build());
				engine.proxy().config(CustomProxyConfig.newInstance(proxyRules, bypassRules));
				browser = engine.newBrowser();
				browserView = BrowserView.newInstance(browser);
			}
		}

		
		browser.navigation().on(NavigationStarted.class, event -> {
            // Get target URL.
            String url = event.url();
        });
		
		browser.navigation().on(FrameLoadFinished.class, event -> {

            // Get loaded frame.
            Frame frame = event.frame();

            // Get HTML content.
            String html = frame.html();
        });
		
		browser.navigation().on(FrameLoadFailed.class, event -> {

            // Get error code.
            event.error();
        });
		
		browser.on(TitleChanged.class, event -> {
            // New title is available.
		});
		
		// Popups are always allowed to be created; their window is built in the OpenPopupCallback
		// below.
		browser.set(CreatePopupCallback.class, params -> {
            // Allow the popup to be created.
            return CreatePopupCallback.Response.create();
        });
		
		 // Never save passwords.
        browser.set(SavePasswordCallback.class, (params, tell) -> {
            tell.neverSave();
        });
		
		// Returns proceed at once. The Swing work for the popup is queued with invokeLater and
		// runs later on the event thread.
		browser.set(OpenPopupCallback.class, params -> {
            // A Popup browser.
            Browser browser = params.popupBrowser();
            
            SwingUtilities.invokeLater(() -> {
                // Read inside the queued runnable, after the popup browser has begun its
                // navigation. The popup's view then replaces the shared browserView field.
                popupURL = params.popupBrowser().url();
                browserView = BrowserView.newInstance(browser);
                Boolean openDefaultWebBrowser = false;
                // The local file sits in the user's home and is named by the last path segment of
                // the URL, so ".../files/report.pdf" gives "report.pdf". A query string stays part
                // of that name.
                File file = new File(System.getProperty("user.home") + "/" + new File(popupURL).getName());
                // With no dot, lastIndexOf gives -1 and the whole name becomes the extension;
                // "a.b.zip" gives "zip".
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1); // Gets the Extension part of file name
                // Only URLs on the bankURL origin with a listed extension are fetched by Java
                // instead of by the popup. The user is told the saved path, the popup browser is
                // closed, and the return skips building the popup dialog.
                if(isBankURL(popupURL) && (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx") || extension.equalsIgnoreCase("txt") 
                		 || extension.equalsIgnoreCase("csv") || extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("xls") 
                		 || extension.equalsIgnoreCase("dll") || extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("jnilib") || extension.equalsIgnoreCase("xls")  
                		 || extension.equalsIgnoreCase("so") || extension.equalsIgnoreCase("pdf")  )) {
                    try {
                    	download(popupURL, file);  
					} catch (Exception e1) {
						// A failed download shows the exception text, closes the popup browser and
						// skips the rest of the runnable.
						JOptionPane.showMessageDialog(null, e1.toString(), ResourceBundle.getBundle("loadingurl/Bundle").getString("INFORMATION"), JOptionPane.ERROR_MESSAGE);
						browser.close();
						return;
					}
                    
                    JOptionPane jop = new JOptionPane(ResourceBundle.getBundle("loadingurl/Bundle").getString("DownloadMessage") + file.getPath(), JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
           			 // The dialog is modal and always on top so it shows above the main window.
           			 // setVisible blocks here until the user dismisses it.
           			 final JDialog dialog = jop.createDialog(jop, ResourceBundle.getBundle("loadingurl/Bundle").getString("INFORMATION"));
           	            dialog.setAlwaysOnTop(true);
           	            dialog.setModal(true);
           	            dialog.setVisible(true);
           	        dialog.dispose();
           	        browser.close();
           	        return;
                } else if(extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("mht")) {
                	openDefaultWebBrowser = true;
                	OpenUrlInDefaultWebBrowser(popupURL);
                }
                
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // This hidden owner frame exists only to parent the modal dialog. Every close path
                // disposes it together with the dialog.
                JFrame owner = new JFrame();

                // Modal dialog that hosts the popup browser.
                JDialog popupFrame = new JDialog(owner, ResourceBundle.getBundle("loadingurl/Bundle").getString("PopupTitle"), true);

                // The icon is read from the classpath into a byte buffer. Read errors are ignored,
                // so a failed read leaves whatever bytes arrived before the error.
                InputStream stream = NFICorporate.class.getResourceAsStream("/resources/Myicon.png");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[16384];

                try {
                	int nRead;
					while ((nRead = stream.read(data, 0, data.length)) != -1) {
					  buffer.write(data, 0, nRead);
					}
					stream.close();
				} catch (IOException e1) {
					//do nothing
				}
                try {
					buffer.flush();
				} catch (IOException e1) {
					//do nothing
				}
                
                ImageIcon imageIcon = new ImageIcon(buffer.toByteArray());
                popupFrame.setIconImage(imageIcon.getImage());
                popupFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

                popupFrame.add(browserView, BorderLayout.CENTER);
                popupFrame.pack();
                // Only an in-app popup is sized and centred. On a 1920x1080 screen an 800x600
                // dialog lands at 560,240.
                if(!openDefaultWebBrowser) {
                	popupFrame.setSize(800, 600);
                    popupFrame.setLocation(screenSize.width/2 - popupFrame.getSize().width/2, screenSize.height/2 - popupFrame.getSize().height/2);
                }
                
                // Close the popup browser when send to close.
                browser.on(BrowserClosed.class, event -> {
                    // Close the popup browser.
                    SwingUtilities.invokeLater(() -> {
                    	// A page-initiated close of the popup arrives here. The cleanup is queued
                    	// on the Swing thread because Swing objects may only be touched there.
                    	browser.close();
                    	popupFrame.setVisible(false);
                    	popupFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    	popupFrame.dispose();
                    });
                    });
                // For an in-app popup this modal setVisible(true) blocks until the dialog is
                // hidden. For the system-browser case nothing is shown and execution continues.
                popupFrame.setVisible(!openDefaultWebBrowser);
                
                if(openDefaultWebBrowser) {
                	// Both branches post a WINDOW_CLOSING event. It is queued on the event thread,
                	// so it is handled after this runnable returns, by which time the listener
                	// added below is already registered.
                	popupFrame.toBack();
                	WindowEvent closingEvent = new WindowEvent(popupFrame, WindowEvent.WINDOW_CLOSING);
                	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closingEvent); // Request the dialog to close
               }
                
                if(!openDefaultWebBrowser) {
                	popupFrame.toBack();
                	WindowEvent closingEvent = new WindowEvent(popupFrame, WindowEvent.WINDOW_CLOSING);
                	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closingEvent); // Request the dialog to close

				}        
              
                // Either window event closes the popup browser and disposes the owner and the
                // dialog. Because of DISPOSE_ON_CLOSE a closing is followed by a closed event, so
                // this cleanup, like the BrowserClosed handlers, can run more than once for one
                // popup.
                popupFrame.addWindowListener(new WindowAdapter() {
   	    	            public void windowClosed(WindowEvent e) {
   	    	            	browser.close();
   	    					owner.setVisible(false);
   	    					owner.dispose();
   	    	            	popupFrame.setVisible(false);
   	    	            	popupFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
   	    	            	popupFrame.dispose();
   	    	            }

   	    	            public void windowClosing(WindowEvent e) {
   	    	            	browser.close();
   	    					owner.setVisible(false);
   	    					owner.dispose();
   	    	            	popupFrame.setVisible(false);
   	    	            	popupFrame.dispose();
   	    	            }
   	    	        });
                
                // Close the popup browser when send to close.
                browser.on(BrowserClosed.class, event -> {
                    // Close the popup browser.
                    SwingUtilities.invokeLater(() -> {
                    	// This second BrowserClosed handler also disposes the owner frame, which
                    	// the first handler leaves alone.
                    	owner.setVisible(false);
    					owner.dispose();
                    	popupFrame.setVisible(false);
                    	popupFrame.dispose();

                        });
                    });  
            });
            
            // Returned before the queued runnable runs, so the engine goes on opening the popup
            // while the Swing window is built afterwards.
            return OpenPopupCallback.Response.proceed();
        });
		
		browser.navigation().set(StartNavigationCallback.class, params -> {
            // A mailto link goes to the desktop mail client and the page navigation is dropped;
            // every other URL is navigated normally.
            if (params.url().startsWith("mailto:")) {
    			sendMail(params.url());

    			return StartNavigationCallback.Response.ignore();
            }
            return StartNavigationCallback.Response.start();
        });
		
		engine.downloads().list();
		
		//Onemogucen download
		 browser.set(StartDownloadCallback.class, (params, tell) -> {
		                  tell.cancel();
		            });
		 
		// The file is saved under the suggested name in the user's Downloads folder on Windows and
		// in /Users/Shared/ on macOS. On any other system the prefix is empty, so the path is
		// relative to the working directory.
		browser.set(StartDownloadCallback.class, (params, tell) -> {
            Download download = params.download();
            DownloadTarget downloadTarget = download.target();
            
            
            String fileName = downloadTarget.suggestedFileName();
            String destination = "";
            
            if ( os.indexOf("win") >= 0 ) {
            	destination = System.getProperty("user.home") + "\\Downloads\\";
            } else if ( os.indexOf("mac") >= 0 ) {
            	destination = "/Users/Shared/";
            } 
             
            tell.download(Paths.get(destination + fileName));
            
            // Shown as soon as the download starts, not when it finishes. The dialog blocks this
            // callback until it is dismissed.
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("loadingurl/Bundle").getString("DownloadMessage") + " " + destination + fileName, ResourceBundle.getBundle("loadingurl/Bundle").getString("INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
           
            download.on(DownloadUpdated.class, event -> {
                // Progress runs from 0 to 1 and is truncated to a whole percent, so 0.456 prints
                // "45%".
                event.progress().ifPresent(progress -> System.out.println((int) (progress.value() * 100) + "%"));
                event.currentSpeed();
                event.totalBytes();
                event.receivedBytes();
            });
            download.on(DownloadFinished.class, event -> System.out.println("DOwnload is completed"));
        });

		
		browser.set(AlertCallback.class, (params, tell) -> {
            // Get dialog title and message.
            String title = params.title();
            String message = params.message();
            // Show OK dialog.
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
            // The page's alert() call stays suspended until tell.ok() runs, which is after the
            // Swing dialog is dismissed.
            tell.ok();
        });
		
		
		// Runs for each frame as its window object becomes available. The bridge functions are
		// added only when the frame is the main frame and its URL shares scheme and authority with
		// bankURL; every other frame gets none of them.
		browser.set(InjectJsCallback.class, new InjectJsCallback() {
            @Override
            public Response on(Params params) {
                Frame frame = params.frame();
                // Get JavaScript "window" object of the web page.
                JsObject window = (JsObject) frame.executeJavaScript("window");
                // Only the bank's own top-level page gets the bridge.
                if (window != null && frame.isMain() && isBankURL(frame.browser().url())) {
                    // Represent Java callback method as JavaScript function "LogIn".
                    window.putProperty(
						"LogIn",
						(JsFunctionCallback) args -> {
							// args[0] is the culture string. args[1] must arrive as a JavaScript
							// boolean, because the cast to Boolean otherwise throws and the error
							// is wrapped below.
							String _culture = args[0].toString();
							try {
								Boolean retVal = scApplet.logIn(_culture, (Boolean)(args[1]));
								if (retVal) {
									// The culture and the menu belong to the Swing thread.
									SwingUtilities.invokeLater(() -> {
									// After a successful login the culture becomes the default
									// Locale, every menu text is reloaded from the bundle in that
									// language, and the language and proxy items are disabled.
									NFICorporate.culture = _culture;
									String language = "sr-Latn";
									String country = "CS";			
									if(culture.lastIndexOf('-') > 0) {
										language = culture.substring(0, culture.lastIndexOf('-'));
										country = culture.substring(culture.lastIndexOf('-') + 1);
									}
									
									Locale.setDefault(new Locale(language, country));
									
									openLanguageMenu.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("Language"));
									clearCacheMenu.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("ClearCache"));
									proxySettingsAction.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("InternetOptions"));
									printSettingsAction.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("Print"));
									exitAction.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("Exit"));
									
									openLanguageMenu.setEnabled(false);
									proxySettingsAction.setEnabled(false);
									});
								}
								// Returned to the page right away; the menu update queued above
								// runs later on the Swing thread.
								return retVal;
							} catch (Exception e) {
								// Each bridge function rethrows failures as a RuntimeException
								// that carries only the message, so the caller loses the original
								// exception type and stack.
								throw new RuntimeException(e.getMessage());
							}
						}
					);
                    
                    // args[0] is a Base64 string of UTF-8 text. With one argument the
                    // one-parameter lookup is used; with more, args[1] is passed as the type. The
                    // result goes back to the page as Base64 of its UTF-8 bytes.
                    window.putProperty("getLoginInfo", (JsFunctionCallback) args -> {
						String ticket = null;
						String type = null;
						String retVal = null;
						
						try {
							ticket = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
						
						try {
							if (args.length == 1) {
								retVal = scApplet.getLoginInfo(ticket);
							} else {
								type = args[1].toString();
								retVal = scApplet.getLoginInfo(ticket, type);							
							}
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return Base64Utils.base64Encode(retVal.getBytes(ENCODING_type));
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
					});
					
					// Takes no arguments and returns the scApplet result unchanged. CardReady,
					// CardPresent, LogOut and ClientGetCertID follow the same pattern.
					window.putProperty("LoggedIn", (JsFunctionCallback) args -> {
						Boolean retVal = null;
						
						try {
							retVal = scApplet.loggedIn();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});

                    
					
					window.putProperty("ClientGetCertID", (JsFunctionCallback) args -> {
						String retVal = null;
						
						try {
							retVal = scApplet.ClientGetCertID();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});
					
					window.putProperty("CardReady", (JsFunctionCallback) args -> {
	                	Boolean retVal = null;
	                	
	                	try {
	                    	retVal = scApplet.CardReady();
	                	} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
	                });
					
					window.putProperty("CardPresent", (JsFunctionCallback) args -> {
	                	Boolean retVal = null;
	                	
	                	try {
	                    	retVal = scApplet.CardPresent();
	                	} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
	                });

					
                    window.putProperty("LogOut", (JsFunctionCallback) args -> {
                    	Boolean retVal = null;
                    	
                    	try {
                        	retVal = scApplet.logOut();
                    	} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
                    });
                    
                    // Expects Base64 UTF-8 XML in args[0], a node name in args[1] and an optional
                    // role in args[2]. A JavaScript null there leaves role null. The signed result
                    // is returned as Base64 UTF-8.
                    window.putProperty("signXmlEnv", (JsFunctionCallback) args -> {
                    	String inXml = null;
						String xmlNode = null;
						String role = null;
						String retVal = null;
						
						try {
							inXml = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
						xmlNode = args[1].toString();
						if (args[2] != null) {
							role = args[2].toString();
						}
						
						try {
							retVal = scApplet.signXmlEnv(inXml, xmlNode, role);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return Base64Utils.base64Encode(retVal.getBytes(ENCODING_type));
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
                    });
                    
                    // Same argument and result encoding as signXmlEnv, but it calls the SCA
                    // signing method.
                    window.putProperty("signXmlEnvSCA", (JsFunctionCallback) args -> {
                    	String inXml = null;
						String xmlNode = null;
						String role = null;
						String retVal = null;
						
						try {
							inXml = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
						xmlNode = args[1].toString();
						if (args[2] != null) {
							role = args[2].toString();
						}
                    	
                    	try {
                    		retVal = scApplet.signXmlEnvSCA(inXml, xmlNode, role);
                    	} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return Base64Utils.base64Encode(retVal.getBytes(ENCODING_type));
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
                    });
                    
                    // Both arguments are passed as plain strings with no Base64 step, and the
                    // result is returned unchanged.
                    window.putProperty("ChangePin", (JsFunctionCallback) args -> {
                    	String newPin = null;
						String ticket = null;
						String retVal = null;
						
						newPin = args[0].toString();
						ticket = args[1].toString();
						
						try {
							retVal = scApplet.ChangePin(newPin, ticket);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
                    });
                    
                    window.putProperty("UnblockPin", (JsFunctionCallback) args -> {
                    	Boolean retVal = null;
                    	String tk = args[0].toString();
                    	String cardReader = args[1].toString();
                    	String culture = args[2].toString();
                    	// JavaScript numbers arrive as doubles. The number is parsed from its text
                    	// and truncated, so 2.0 gives reader index 2 and 1.9 gives 1.
                    	double d = Double.parseDouble(args[3].toString());
                    	int odabraniCitacIndex = (int)d; //Change to int
                    	String newPin = args[4].toString();
                    	String passPolicy = args[5].toString();
                    	
                    	try {
                    		retVal = scApplet.unblockPin(tk, cardReader, culture, odabraniCitacIndex, newPin, passPolicy);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
                    	return retVal;
                    });
                    
                    window.putProperty("getReaders", (JsFunctionCallback) args -> {
                    	Object[] retVal = null;
                    	
                    	try {
                    		retVal = scApplet.getReaders();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
                    	try {
                    		// The reader array is wrapped as {"Object":[...]} and returned as
                    		// plain JSON text, without Base64.
                    		return new JSONObject().put("Object", retVal).toString();
						} catch (JSONException _ex) {
							throw new RuntimeException(_ex.getMessage());
						}
                    });
                    
                    window.putProperty("verifyXmlEnv", (JsFunctionCallback) args -> {
						Boolean retVal = null;
						
						try {
							retVal = scApplet.verifyXmlEnv(args[0].toString());
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});

					window.putProperty("verifyXmlTest", (JsFunctionCallback) args -> {
						Boolean retVal = null;
						
						try {
							retVal = scApplet.verifyXmlTest(args[0].toString());
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});
					// The input is Base64 UTF-8, but the encrypted result is returned exactly as
					// scApplet produces it.
					window.putProperty("encryptEnv", (JsFunctionCallback) args -> {
						String inputXmlString = null;
						String encryptNode = null;
						String retVal = null;
						
						try {
							inputXmlString = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
						encryptNode = args[1].toString();
						
						try {
							retVal = scApplet.encryptEnv(inputXmlString, encryptNode);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});

                    
                    // Plain text in and plain text out, with no Base64 step on either side.
                    window.putProperty("encryptString", (JsFunctionCallback) args -> {
                    	String data = null;
                    	String retVal = null;
                    	
                    	data = args[0].toString();
                    	
                    	try {
                        	retVal = scApplet.encryptString(data);
                    	} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
                    });

                    // The opposite of encryptEnv's encoding: the input is passed through as given
                    // and the decrypted text is returned as Base64 UTF-8.
                    window.putProperty("decryptEnv", (JsFunctionCallback) args -> {
                    	String inputBase64String = null;
                    	String retVal = null;
                    	
                    	inputBase64String = args[0].toString();
						
						try {
							retVal = scApplet.decryptEnv(inputBase64String);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return Base64Utils.base64Encode(retVal.getBytes(ENCODING_type));
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
                    });

					// Only args[0] is Base64-decoded. The node and signer id are plain strings,
					// and the result is returned unencoded. The SCA variant below has the same
					// shape.
					window.putProperty("signAndEncryptXmlEnv", (JsFunctionCallback) args -> {
                    	String inputXmlString = null;
						String inputSignode = null;
						String inputSignerId = null;
						String retVal = null;
						
						
						inputSignode = args[1].toString();
						inputSignerId = args[2].toString();
						
						try {
							inputXmlString = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}

						try {
							retVal = scApplet.signAndEncryptXmlEnv(inputXmlString, inputSignode, inputSignerId);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
                    });
                    
					window.putProperty("signAndEncryptXmlEnvSCA", (JsFunctionCallback) args -> {
                    	String inputXmlString = null;
						String inputSignode = null;
						String inputSignerId = null;
						String retVal = null;
						
						
						inputSignode = args[1].toString();
						inputSignerId = args[2].toString();
						
						try {
							inputXmlString = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}

						try {
							retVal = scApplet.signAndEncryptXmlEnvSCA(inputXmlString, inputSignode, inputSignerId);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
                    });
                    
					window.putProperty("decryptAndVerifyXmlEnv", (JsFunctionCallback) args -> {
						Object[] retVal = null;
						String inputXmlString = args[0].toString();
						
						try {
							retVal = scApplet.decryptAndVerifyXmlEnv(inputXmlString);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							// The result array is serialized with JsonWriter, not with the
							// {"Object":...} wrapper other functions use, so callers parse the two
							// formats differently.
							return JsonWriter.objectToJson(retVal);
						} catch (IOException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
					});
					
					window.putProperty("decryptRootNodeEnv", (JsFunctionCallback) args -> {
						Object[] retVal = null;
						String inputXmlString = args[0].toString();
						
						try {
							retVal = scApplet.decryptRootNodeEnv(inputXmlString);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return JsonWriter.objectToJson(retVal);
						} catch (IOException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
					});

					window.putProperty("decryptAndVerifyRootNodeEnv", (JsFunctionCallback) args -> {
						Object[] retVal = null;
						String inputXmlString = args[0].toString();				
						
						try {
							retVal = scApplet.decryptAndVerifyRootNodeEnv(inputXmlString);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							// Wrapped as {"Object":[...]} and then Base64-encoded from UTF-8
							// bytes, so non-ASCII text reaches the page unchanged whatever the
							// platform charset.
							String _NoviJSON = new JSONObject().put("Object", retVal).toString();
							//Format JSON Object content to Base64 String to maintain cross-platform encoding compaitability
							try {
								return Base64Utils.base64Encode(_NoviJSON.getBytes(ENCODING_type));	
							}  catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
						} catch (JSONException _ex) {
							throw new RuntimeException(_ex.getMessage());
						}
					});
					
					window.putProperty("getLoginInfo", (JsFunctionCallback) args -> {
						String ticket = null;
						String type = null;
						String retVal = null;
						
						try {
							ticket = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}

						try {
							if (args.length == 1) {
								retVal = scApplet.getLoginInfo(ticket);							
							} else {
								type = args[1].toString();
								retVal = scApplet.getLoginInfo(ticket, type);						
							}
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return Base64Utils.base64Encode(retVal.getBytes(ENCODING_type));
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
					});
					
					window.putProperty("setServerCertificate", (JsFunctionCallback) args -> {
						String ticket = null;
						
						try {
							// The Base64 UTF-8 argument is decoded and stored through scApplet.
							// The function returns null to the page.
							ticket = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
						
						try {
							scApplet.setServerCertificate(ticket);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return null; 
					});
					
					window.putProperty("getHash", (JsFunctionCallback) args -> {
						String pass = null;
						String retVal = null;
						
						pass = args[0].toString();

						try {
							// Called on the class, not the shared instance; the argument is passed
							// as plain text.
							retVal = SCApplet.getHash(pass);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});
		
					window.putProperty("readText", (JsFunctionCallback) args -> {
						String path = null;
						String retVal = null;
						
						path = args[0].toString();
						
						try {
							// args[0] is a plain path. The file text comes back as Base64 UTF-8.
							retVal = scApplet.readText(path);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return Base64Utils.base64Encode(retVal.getBytes(ENCODING_type));
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
					});

					window.putProperty("writeText", (JsFunctionCallback) args -> {
						String path = null;
						String plaintext = null;
						
						try {
							 // args[0] is Base64 of a JSON array [path, text], which json-io
							 // parses into an Object[].
							 plaintext = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							 Object[] inputParameters = (Object[]) JsonReader.jsonToJava(plaintext);
							 path = inputParameters[0].toString();
							 // The first and last characters of the second element are dropped, so
							 // "[abc]" becomes "abc". An element shorter than two characters makes
							 // substring throw.
							 plaintext = inputParameters[1].toString().substring(1, inputParameters[1].toString().length() - 1);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						} catch (IOException ex) {
							throw new RuntimeException(ex.getMessage());
						}

						try {
							scApplet.writeText(path, plaintext);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return null;
					});

					window.putProperty("writeBase64", (JsFunctionCallback) args -> {
						String path = null;
						String base64 = null;
						
						try {
							// Uses the same [path, value] envelope as writeText and also trims one
							// character from each end of the second element.
							base64 = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							Object[] inputParameters = (Object[]) JsonReader.jsonToJava(base64);
							path = inputParameters[0].toString();
							base64 = inputParameters[1].toString().substring(1, inputParameters[1].toString().length() - 1);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						} catch (IOException ex) {
							throw new RuntimeException(ex.getMessage());
						}
						
						try {
							scApplet.writeBase64(path, base64);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return null;
					});					
					
					window.putProperty("zipFileToBase64", (JsFunctionCallback) args -> {
						String fileName =  null;
						String content =  null;
						String retVal = null;
						
						try {
							// Both the file name and the content arrive as Base64 UTF-8; the zip
							// comes back as scApplet returns it.
							fileName = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							content = new String(Base64Utils.base64Decode(args[1].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
						
						try {
							retVal = scApplet.zipFileToBase64(fileName, content);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});

					
					window.putProperty("unzipFileFromBase64", (JsFunctionCallback) args -> {
						Object[] retVal = null;
						// The input is passed through as given. The result uses the Base64-encoded
						// {"Object":...} wrapper, as does unzipFilesFromBase64 below.
						String in = args[0].toString();
						
						try {
							retVal = scApplet.unzipFileFromBase64(in);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							String _NoviJSON = new JSONObject().put("Object", retVal).toString();
							//Format JSON Object content to Base64 String to maintain cross-platform encoding compaitability
							try {
								return Base64Utils.base64Encode(_NoviJSON.getBytes(ENCODING_type));
							}  catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
						} catch (JSONException _ex) {
							throw new RuntimeException(_ex.getMessage());
						}
					});
					

					window.putProperty("unzipFilesFromBase64", (JsFunctionCallback) args -> {
						Object[] retVal = null;
						String in = args[0].toString();
						
						try {
							retVal = scApplet.unzipFilesFromBase64(in);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							String _NoviJSON = new JSONObject().put("Object", retVal).toString();
							//Format JSON Object content to Base64 String to maintain cross-platform encoding compaitability
							try {
								return Base64Utils.base64Encode(_NoviJSON.getBytes(ENCODING_type));
							}  catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
						} catch (JSONException _ex) {
							throw new RuntimeException(_ex.getMessage());
						}
					});

					
					window.putProperty("zipFilesToBase64", (JsFunctionCallback) args -> {
						String retVal = null;
						try {
							String inputValue = null;
							try {
								inputValue = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							} catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
							
							// The decoded text must be a JSON array of arrays, for example
							// [["a.txt","x"],["b.txt","y"]], which gives a two-by-two table.
							JSONArray array = new JSONArray(inputValue);
							// The column count comes from the first row, so an empty outer array
							// throws here. A row shorter than the first throws inside the loop,
							// and a longer row is cut to that width.
							String[][] fileList = new String[array.length()][array.getJSONArray(0).length()];
							for (int i = 0; i < array.length(); i++) {
								String[] keyAttributes = new String[array.getJSONArray(0).length()];
								for (int j = 0; j < keyAttributes.length; j++) {
									try {
										keyAttributes[j] = array.getJSONArray(i).getString(j);
									} catch (Exception e) {
										// A cell that getString rejects is read as an integer and
										// stored as its decimal text, so 5 becomes "5".
										keyAttributes[j] = Integer.toString(array.getJSONArray(i).getInt(j));
									}
								}
								fileList[i] = keyAttributes;
							}
							
							
							retVal = scApplet.zipFilesToBase64(fileList);
							return retVal;
						} catch (Exception e) {
							// A json-io parse failure is reported with a fixed message; all other
							// errors keep their own message.
							if (e.getMessage().contains("Input is invalid JSON")) {
								throw new RuntimeException("Input Object is invalid JSON string!");
							} else {
								throw new RuntimeException(e.getMessage());
							}
						}
					});
					
					window.putProperty("zipFilesFromDiskToBase64", (JsFunctionCallback) args -> {
						String retVal = null;
						try {
							String inputValue = null;
							try {
								inputValue = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							} catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
							Object[] fileList = (Object[]) JsonReader.jsonToJava(inputValue);
								
							// The decoded JSON must be an array of strings. Any non-string element
							// makes the copy into String[] throw, and the catch below wraps that
							// failure.
							retVal = scApplet.zipFilesFromDiskToBase64(Arrays.copyOf(fileList, fileList.length, String[].class));
							return retVal;
						} catch (Exception e) {
							if (e.getMessage().contains("Input is invalid JSON")) {
								throw new RuntimeException("Input Object is invalid JSON string!");
							} else {
								throw new RuntimeException(e.getMessage());
							}
						}
					});
					
					window.putProperty("deleteFile", (JsFunctionCallback) args -> {
						String file = null;
						Boolean retVal = null;
						try {
							// The path arrives as Base64 UTF-8 and the static deleteFile reports
							// success as a Boolean.
							file = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
						try {
							retVal = SCApplet.deleteFile(file);
							return retVal;
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
					});
					
					window.putProperty("listFiles", (JsFunctionCallback) args -> {
						String[] retVal = null;
						// The folder is a plain string. The listing is returned as plain
						// {"Object":[...]} JSON.
						String folder = args[0].toString();
						
						try {
							retVal = scApplet.listFiles(folder);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return new JSONObject().put("Object", retVal).toString();
						} catch (JSONException _ex) {
							throw new RuntimeException(_ex.getMessage());
						}
					});
					
					window.putProperty("openFile", (JsFunctionCallback) args -> {
						String retVal = null;
						
						try {
							retVal = scApplet.openFile();

						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							// An empty result, presumably meaning nothing was chosen, reaches the
							// page as null; any other value is Base64 UTF-8.
							if(retVal.isEmpty()) {
								return null;
							} else {
								return Base64Utils.base64Encode(retVal.getBytes(ENCODING_type));
							}
						} catch (UnsupportedEncodingException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
					});
	
					window.putProperty("setObject", (JsFunctionCallback) args -> {
						String key = null;
						Object value = null;
						
						try {
							key = args[0].toString();
							// args[1] must be JSON text, which json-io turns into a Java object
							// before it is stored under the plain key.
							value = JsonReader.jsonToJava(args[1].toString());
							scApplet.setObject(key, value);
						} catch (Exception e) {
							if (e.getMessage().contains("Input is invalid JSON")) {
								throw new RuntimeException("Input Object is invalid JSON string!");
							} else {
								throw new RuntimeException(e.getMessage());
							}
						}
						return null;
					});
					
					window.putProperty("getObject", (JsFunctionCallback) args -> {
						String key = null;
						Object retVal = null;
						try {
							key = args[0].toString();
							retVal = scApplet.getObject(key);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							// The stored object is turned back into JSON by json-io, the
							// counterpart of setObject's parse.
							return JsonWriter.objectToJson(retVal);
						} catch (IOException  ex) {
							throw new RuntimeException(ex.getMessage());
						}
					});
					
					window.putProperty("getVersion", (JsFunctionCallback) args -> {
						String retVal = null;
						
						try {
							retVal = scApplet.getVersion();
							return retVal;
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
					});

					window.putProperty("openFiles", (JsFunctionCallback) args -> {
						Object[] retVal = null;
						
						try {
							retVal = scApplet.openFiles();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							// An empty selection returns null; otherwise the names use the Base64
							// {"Object":...} wrapper.
							if(retVal.length == 0) {
								return null;
							} else {
								String _NoviJSON = new JSONObject().put("Object", retVal).toString();
								//Format JSON Object content to Base64 String to maintain cross-platform encoding compaitability
								try {
									return Base64Utils.base64Encode(_NoviJSON.getBytes(ENCODING_type));
								}  catch (UnsupportedEncodingException  ex) {
									throw new RuntimeException(ex.getMessage());
								}
							}
						} catch (JSONException _ex) {
							throw new RuntimeException(_ex.getMessage());
						}
					});
					
					window.putProperty("getErrDesc", (JsFunctionCallback) args -> {
						String retVal = null;

						try {
							retVal = scApplet.getErrDesc();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						
						// Logs the description to standard output before returning it unchanged.
						System.out.println("Method getErrDesc > retVal = " + retVal);
						return retVal;
					});
					
					window.putProperty("CheckErrorExistence", (JsFunctionCallback) args -> {
						Boolean retVal = null;

						try {
							retVal = scApplet.CheckErrorExistence();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						
						// Logs the flag; a null result would make toString() throw here.
						System.out.println("Method CheckErrorExistence > retVal = " + retVal.toString());
						return retVal;
					});
					
					window.putProperty("zipBinaryFilesFromDiskToBase64", (JsFunctionCallback) args -> {
						String retVal = null;
						try {
							String inputValue = null;
							try {
								inputValue = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							} catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
							Object[] fileList = (Object[]) JsonReader.jsonToJava(inputValue);
							// Same Base64 JSON string-array input as zipFilesFromDiskToBase64, but
							// it calls the binary-file zipper.
							retVal = scApplet.zipBinaryFilesFromDiskToBase64(Arrays.copyOf(fileList, fileList.length, String[].class));
							return retVal;
						} catch (Exception e) {
							if (e.getMessage().contains("Input is invalid JSON")) {
								throw new RuntimeException("Input Object is invalid JSON string!");
							} else {
								throw new RuntimeException(e.getMessage());
							}
						}
					});
					
					window.putProperty("setLanguage", (JsFunctionCallback) args -> {
						String _culture = null;
						Boolean retVal = null;
						
						_culture = args[0].toString();
						try {
							// Only forwards the culture to scApplet; unlike LogIn it does not
							// change the Locale or the menu texts.
							retVal = scApplet.setLanguage(_culture);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});
				
					
					window.putProperty("unzipBinaryFileFromBase64", (JsFunctionCallback) args -> {
						String in = args[0].toString();
						Object [] retVal = null;
						
						try {
							retVal = scApplet.unzipBinaryFileFromBase64(in);
							// Element 1 must be a byte array. It is replaced by its Base64 text so
							// the array can go into JSON.
							retVal[1] = Base64Utils.base64Encode((byte[])retVal[1]);				
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						try {
							return new JSONObject().put("Object", retVal).toString();
						} catch (JSONException _ex) {
							throw new RuntimeException(_ex.getMessage());
						}
					});
					window.putProperty("writeObjectBytes", (JsFunctionCallback) args -> {
						String path = null;
						
						try {
							try {
								path = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							} catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
							// args[0] is a Base64 UTF-8 path, while args[1] is decoded to raw
							// bytes and handed over as an Object without any charset conversion.
							Object bytesObj = Base64Utils.base64Decode(args[1].toString());
							
							scApplet.writeObjectBytes(path, bytesObj);
						} catch (Exception e) {
							if (e.getMessage().contains("Input is invalid JSON")) {
								throw new RuntimeException("Input Object is invalid JSON string!");
							} else {
								throw new RuntimeException(e.getMessage());
							}
						}
						return null;
					});	
					window.putProperty("checkServerCertificate", (JsFunctionCallback) args -> {
						Boolean retVal = null;
						try {
							retVal = scApplet.checkServerCertificate();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});
					
					window.putProperty("logInDisk", (JsFunctionCallback) args -> {
						String _culture = null;
						Boolean retVal = null;
						
						_culture = args[0].toString();
						try {
							// The culture is passed as a plain string. logOutDisk below takes no
							// arguments.
							retVal = scApplet.logInDisk(_culture);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});
					
					window.putProperty("logOutDisk", (JsFunctionCallback) args -> {
						Boolean retVal = null;
						
						try {
							retVal = scApplet.logOutDisk();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
					});
					
					window.putProperty("signAndEncryptXmlEnvDisk", (JsFunctionCallback) args -> {
						String retVal = null;
						
						// All four arguments of this function and of signXmlEnvDisk are plain
						// strings with no Base64 step, and the result is returned unchanged.
						String inputXmlString = args[0].toString();
						String inputSignode = args[1].toString();
						String inputSignerId = args[2].toString();
						String culture = args[3].toString();
						
						try {
							retVal = scApplet.signAndEncryptXmlEnvDisk(inputXmlString, inputSignode, inputSignerId, culture);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
						
					});
					
					window.putProperty("signXmlEnvDisk", (JsFunctionCallback) args -> {
						String retVal = null;
						
						String inputXmlString = args[0].toString();
						String inputSignode = args[1].toString();
						String inputSignerId = args[2].toString();
						String culture = args[3].toString();
						
						try {
							retVal = scApplet.signXmlEnvDisk(inputXmlString, inputSignode, inputSignerId, culture);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
						
					});
					
					window.putProperty("getLoginInfoBasic", (JsFunctionCallback) args -> {
						String retVal = null;
						
						// Ticket, user name and password pass as plain strings; the Application
						// variant below takes the same three.
						String ticket = args[0].toString();
						String userName = args[1].toString();
						String pass = args[2].toString();
						
						try {
							retVal = scApplet.getLoginInfoBasic(ticket, userName, pass);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
						
					});
					
					
					window.putProperty("getLoginInfoApplication", (JsFunctionCallback) args -> {
						String retVal = null;
						
						String ticket = args[0].toString();
						String userName = args[1].toString();
						String pass = args[2].toString();
						
						try {
							retVal = scApplet.getLoginInfoApplication(ticket, userName, pass);
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
						return retVal;
						
					});
					
					
					window.putProperty("binaryFileFromDiskToBase64", (JsFunctionCallback) args -> {
						String retVal = null;
						
						try {
							String inputValue = null;
							try {
								// Only the path is Base64 UTF-8; the file content comes back as
								// scApplet returns it.
								inputValue = new String(Base64Utils.base64Decode(args[0].toString()), ENCODING_type);
							} catch (UnsupportedEncodingException  ex) {
								throw new RuntimeException(ex.getMessage());
							}
							
							retVal = scApplet.binaryFileFromDiskToBase64(inputValue);
							return retVal;
						} catch (Exception e) {
							if (e.getMessage().contains("Input is invalid JSON")) {
								throw new RuntimeException("Input Object is invalid JSON string!");
							} else {
								throw new RuntimeException(e.getMessage());
							}
						}
					});
                    
                }
                // Every frame gets proceed, whether or not it received the functions.
                return InjectJsCallback.Response.proceed();
            }
        });
		
		// On a normal start a new main frame is built. The else branch puts the new view into the
		// frame kept from a previous build.
		if (proxyHasBeenSet == false) {
			frame = new JFrame(ResourceBundle.getBundle("loadingurl/Bundle").getString("Title"));
			// Unlike the popup, a failed icon read here propagates out of createBrowserInstance as
			// an IOException.
			InputStream stream = NFICorporate.class.getResourceAsStream("/resources/Myicon.png");
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		byte[] data = new byte[16384];
    		int nRead;
    		while ((nRead = stream.read(data, 0, data.length)) != -1) {
    		  buffer.write(data, 0, nRead);
    		}
    		stream.close();
    		buffer.flush();
    		ImageIcon imageIcon = new ImageIcon(buffer.toByteArray());
    		frame.setIconImage(imageIcon.getImage());

			// Closing the main window ends the JVM, which runs the shutdown hook that clears the
			// HTTP cache.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(browserView, BorderLayout.CENTER);		
			
			
			//Menu Bar
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			// Lightweight popups are turned off just above so the menus are drawn as heavyweight
			// windows over the hardware-accelerated browser view, which would otherwise cover
			// them.
			JMenuBar menuBar = new JMenuBar();
			frame.setJMenuBar(menuBar);
			
	        JMenu fileMenu = new JMenu("File");
	        menuBar.add(fileMenu);
	        // File menu items
	        openLanguageMenu = new JMenuItem(ResourceBundle.getBundle("loadingurl/Bundle").getString("Language"));
	        // Item texts come from the bundle in the default Locale that main set from culture.
	        clearCacheMenu = new JMenuItem(ResourceBundle.getBundle("loadingurl/Bundle").getString("ClearCache"));
	        proxySettingsAction = new JMenuItem(ResourceBundle.getBundle("loadingurl/Bundle").getString("InternetOptions"));
	        printSettingsAction = new JMenuItem(ResourceBundle.getBundle("loadingurl/Bundle").getString("Print"));
	        exitAction = new JMenuItem(ResourceBundle.getBundle("loadingurl/Bundle").getString("Exit"));
	        fileMenu.add(openLanguageMenu);
	        fileMenu.add(clearCacheMenu);
	        fileMenu.add(proxySettingsAction);
	        fileMenu.add(printSettingsAction);
	        fileMenu.addSeparator();
	        fileMenu.add(exitAction);
	        
	        openLanguageMenu.addActionListener(new ActionListener(){
	            public void actionPerformed(ActionEvent arg0) {
	                  // Switches culture between the two cultures, applies it as the default
	                  // Locale and reloads every menu text. LogIn disables this item after a
	                  // successful login.
	                  if(culture == "sr-Latn-CS") {
	                	  culture = "en-US";
	                  } else {
	                	  culture = "sr-Latn-CS";
	                  }
	                  String language = "sr-Latn";
	      	        String country = "CS";
	      	        
	      	        if(culture.lastIndexOf('-') > 0) {
	      	        	language = culture.substring(0, culture.lastIndexOf('-'));
	      	        	country = culture.substring(culture.lastIndexOf('-') + 1);
	      	        }
	      	        
	                  Locale.setDefault(new Locale(language, country));
	                  
	                  openLanguageMenu.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("Language"));
	                  clearCacheMenu.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("ClearCache"));
	                  proxySettingsAction.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("InternetOptions"));
	                  printSettingsAction.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("Print"));
	                  exitAction.setText(ResourceBundle.getBundle("loadingurl/Bundle").getString("Exit"));

	              }

	          });
	        
	        clearCacheMenu.addActionListener(new ActionListener(){
	            public void actionPerformed(ActionEvent arg0) {
	            	// join() holds the Swing thread until the engine reports the cache cleared.
	            	engine.httpCache().clear().join();
	              }

	          });
	        
	        proxySettingsAction.addActionListener(new ActionListener(){
	            public void actionPerformed(ActionEvent arg0) {
	                System.out.println("You have clicked on the new action");
	                try {
						// A PrivilegedActionException is dropped silently; any other failure is
						// shown to the user.
						setProxy();
					} catch (PrivilegedActionException e) {
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.toString(), ResourceBundle.getBundle("loadingurl/Bundle").getString("INFORMATION"), JOptionPane.ERROR_MESSAGE);
					}
	              }

	          });
	        
	        printSettingsAction.addActionListener(new ActionListener(){
	            public void actionPerformed(ActionEvent arg0) {
	                System.out.println("You have clicked on the new action");
	                // Optional.get() throws when no frame has focus, so printing needs a focused
	                // frame in the page.
	                browser.focusedFrame().get().print();
	              }

	          });
	        
	        exitAction.addActionListener(new ActionListener(){
	            public void actionPerformed(ActionEvent arg0) {
	                System.out.println("You have clicked on the new action");
	                // Closes the browser and clears the cache before exiting; the shutdown hook
	                // then clears it once more.
	                browser.close();
	                engine.httpCache().clear().join();
	                System.exit(0);
	              }

	          });
	        
	        // Show print preview.
	        browser.set(PrintCallback.class, (params, tell) -> {
	            tell.showPrintPreview();
	        });
	        
	        // Allow to print to the default printer.
	        browser.set(PrintCallback.class, (params, tell) -> {
	            tell.print();
	        });

	        // Print HTML to the default printer.
	        browser.set(PrintHtmlCallback.class, (params, tell) -> {

	            // Find the default printer.
	            SystemPrinter<HtmlSettings> defaultPrinter = params.printers().defaultPrinter()
	                    .orElseThrow(() -> new IllegalStateException("The default printer is not found."));

	            // Create a print job and set print settings.
	            PrintJob<HtmlSettings> printJob = defaultPrinter.printJob();
	            // The job prints on A4 in colour, one copy, portrait, with backgrounds, and
	            // PageRange.of(1, 1) limits it to the first page.
	            printJob.settings()
	                    .paperSize(PaperSize.ISO_A4)
	                    .colorModel(ColorModel.COLOR)
	                    .copies(1)
	                    .enablePrintingBackgrounds()
	                    .pageRanges(PageRange.of(1, 1))
	                    .orientation(Orientation.PORTRAIT)
	                    .apply();

	            // Handle the job completion event using a lambda expression.
	            printJob.on(PrintCompleted.class, event -> {
	                // Completion is reported only on standard output.
	                if (event.isSuccess()) {
	                    System.out.println("Printing is completed successfully.");
	                } else {
	                    System.out.println("Printing has failed.");
	                }
	            });
	            // Sends the job to the default printer without a print dialog. If no default
	            // printer exists, orElseThrow above fails the callback instead.
	            tell.proceed(defaultPrinter);
	        });

	        
			// 400x300 is the restore size; the frame itself opens maximized.
			frame.setSize(400, 300);
	    	frame.setExtendedState(JFrame.MAXIMIZED_BOTH); 
	    	
	    	frame.setVisible(true);
			
			
		} else {
			frame.add(browserView, BorderLayout.CENTER);	
			// The tree UI update, validate and repaint make the frame lay out and draw the newly
			// added view.
			SwingUtilities.updateComponentTreeUI(frame);
			frame.invalidate();
			frame.validate();
			frame.repaint();
		}
		
        
		// Loaded only after every callback and frame is in place, so the first page already gets
		// the injected functions.
		browser.navigation().loadUrl(bankURL); 
		
		
		 //This needs to be done so when JVM is terminated, cache can be cleared
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
		    public void run() {
		    	// join() makes JVM shutdown wait until the cache is cleared.
		    	engine.httpCache().clear().join();
		    }
		}));

		
		
		frame.addWindowListener(new WindowAdapter() {
			// Closing the browser here comes before EXIT_ON_CLOSE ends the process.
			public void windowClosing(WindowEvent e) {
				browser.close();
			}
		});
        
	}
	
	/**
	 * The charset for every Base64 text conversion in the bridge functions.
	 */
	private static final String ENCODING_type = "utf-8";
	
	/**
	 * Shows the proxy dialog prefilled with the current values. On OK it saves the choice as three
	 * lines, closes the browser, tells the user to restart and exits, so createBrowserInstance
	 * applies the new choice on the next start. On Cancel only the flag is reset.
	 */
	private static void setProxy() throws Exception {
		
		proxyHasBeenSet = true;
		
		String language = "sr-Latn";
		String country = "CS";			
		if(culture.lastIndexOf('-') > 0) {
			language = culture.substring(0, culture.lastIndexOf('-'));
			country = culture.substring(culture.lastIndexOf('-') + 1);
		}
		
		// The default Locale is set again so the dialog's texts follow the current culture.
		Locale.setDefault(new Locale(language, country));
		
		
		ProxySettingsJDialog _proxy = new ProxySettingsJDialog(null, true, false, selectedOption, address, port);
		// The option and cancel flag are read straight after the constructor returns, so they
		// reflect the dialog's state at that point.
		selectedOption = _proxy.selectedOption;
		cancellButtonHasBeenPressed = _proxy.CancellButtonHasBeenPressed;
		
		if(cancellButtonHasBeenPressed == false) {
			
			if(_proxy.selectedOption == 1) {
				// Options 1 to 3 store an empty address and port 0, so option 2 writes "2", "" and
				// "0" as its three lines.
				address = "";
				port = 0;
				writeProxyFile(_proxy.selectedOption +"\n" +  address + "\n" +  port);
			} else if(_proxy.selectedOption == 2) {
				address = "";
				port = 0;
				writeProxyFile(_proxy.selectedOption +"\n" +  address + "\n" +  port);
			} else if(_proxy.selectedOption == 3) {
				address = "";
				port = 0;
				writeProxyFile(_proxy.selectedOption +"\n" +  address + "\n" +  port);
			} else if(_proxy.selectedOption == 4) {
				// Option 4 keeps the entered host and port only when the host is non-empty;
				// otherwise it stores "" and 0, like the other options.
				if(!_proxy.address.isEmpty()) {
					address = _proxy.address;
					port = _proxy.port; 
					writeProxyFile(_proxy.selectedOption +"\n" +  address + "\n" +  port);
				} else {
					address = "";
					port = 0;
					writeProxyFile(_proxy.selectedOption +"\n" +  address + "\n" +  port);
				}
			}
	
			browser.close();
			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("loadingurl/Bundle").getString("RestartApp"), ResourceBundle.getBundle("loadingurl/Bundle").getString("INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
			
			
		} else {
			proxyHasBeenSet = false;
		}
	}
	
	/**
	 * Writes the text to NFIProxy.txt in the user's home. readProxyFile accepts UTF-16 with either
	 * byte-order mark, UTF-8 with or without a mark, or bytes in the platform charset.
	 */
	private static void writeProxyFile(String input) throws Exception {

		try 
		  {
			String userDir = System.getProperty("user.home") + "/";
			final String NFIProxySettings = userDir + "NFIProxy.txt"; 
			if (!new File(NFIProxySettings ).exists()) {
			}    			
			 AccessController.doPrivileged(
		          new PrivilegedExceptionAction<Object>()
		          {
		            public Object run() throws Exception
		            {
		            	 // The parent is everything before the last slash, which is the home
		            	 // directory; it is created if it does not exist.
		            	 File dir = new File(NFIProxySettings.substring(0, NFIProxySettings.lastIndexOf('/')));
		    		        if (!dir.exists()) {
		    		            dir.mkdirs();
		    		    }
		    		    // The text is encoded as UTF-16 and the bytes passed through
		    		    // UnicodeUtil.convert with "UTF-16LE" before being written.
		    		    byte[] out = UnicodeUtil.convert(input.getBytes("UTF-16"), "UTF-16LE");
		    	        FileOutputStream fos = new FileOutputStream(NFIProxySettings);
		    	        fos.write(out);
		    	        fos.close();
				        return null;
		              }
		          }
		        );
		  }
		  catch (PrivilegedActionException e)
		  {
		    // The wrapped cause is rethrown, so callers see the original I/O error rather than the
		    // wrapper.
		    throw e.getException();
		  }
   	     
	}
	
	/**
	 * Picks a decoder from the file's leading bytes and returns the whole text, with each line
	 * ending in the platform line separator. A missing file throws, which createBrowserInstance
	 * treats as having no settings.
	 */
	private static String readProxyFile() throws Exception {
		
		try 
		  {
			String userDir = System.getProperty("user.home") + "/";
			final String NFIProxySettings = userDir + "NFIProxy.txt"; 
			return (String) AccessController.doPrivileged(
		          new PrivilegedExceptionAction<Object>()
		          {
		            public Object run() throws Exception
		            {
		            	String res="";
		          		StringBuilder restemp = new StringBuilder();
		            	 // Read the file, honouring a byte-order mark if present.
		            	FileInputStream fis = new FileInputStream(NFIProxySettings);
		            	
		            	// The first two bytes are read to look for a byte-order mark. An empty
		            	// file yields -1 twice and falls through to the last branch, and its text
		            	// then fails the number parse in createBrowserInstance.
		            	int first = fis.read();
		            	int second = fis.read();
		            	if((first == 0xFF) && (second == 0xFE)) {
		            		InputStreamReader isr = new InputStreamReader(fis,"UTF-16LE");
		                    BufferedReader bis = new BufferedReader(isr);
		                    // Lines are read while the reader reports buffered data, and each gets
		                    // the platform separator appended, so "1", "", "0" come back as three
		                    // separated lines.
		                    while(bis.ready()) {
		                    	restemp.append(bis.readLine()+System.getProperty("line.separator"));
		                    }
		                    res = restemp.toString();
		                    
		                    fis.close();
		                    
		            	} else if((first == 0xFE) && (second == 0xFF)) {
		            		InputStreamReader isr = new InputStreamReader(fis,"UTF-16BE");
		                    BufferedReader bis = new BufferedReader(isr);
		                    while(bis.ready()) {
		                    	restemp.append(bis.readLine()+System.getProperty("line.separator"));
		                    }
		                    res = restemp.toString();
		            	
		                    fis.close();
		                    
		            	} else 	if((first == 0xEF) && (second == 0xBB)) {
		            		int third = fis.read();
		            		if((third == 0xBF)) {
		            			InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		                        BufferedReader bis = new BufferedReader(isr);
		                        while(bis.ready()) {
		                        	restemp.append(bis.readLine()+System.getProperty("line.separator"));
		                        }
		                        res = restemp.toString();
		                        
		                        fis.close();
		                        
		            		} else {
		            			// EF BB without BF is not a UTF-8 mark, so the three bytes already
		            			// read are put back in front of the rest. available() sizes the
		            			// buffer, and the bytes are decoded with the platform charset.
		            			byte[] bytes = new byte[fis.available()+3];
		            			// We have already read the 1st 3 bytes so put them back.
		            			bytes[0] = (byte) first;
		            			bytes[1] = (byte) second;
		            			bytes[2] = (byte) third;
		            			fis.read(bytes,3,bytes.length-3);
		            			fis.close();
		            			res = new String(bytes);
		            		}
		            		
		            	} else { 
		                    // Filestream does not have sig. So read the whole file as bytes.
		                    byte[] bytes = new byte[fis.available()+2];
		                    // We have already read the first 2 bytes from it. So read the rest.
		                    bytes[0] = (byte)first;
		                    // The two probe bytes are restored before the remaining bytes are read
		                    // in after them.
		                    bytes[1] = (byte)second;
		                    fis.read(bytes,2,bytes.length-2);
		                    fis.close();
		                    res = new String(bytes);
		                }
		            	return res;
		              }
		          }
		        );
		  }
		  catch (PrivilegedActionException e)
		  {
		    throw e.getException();
		  }	        
	}
	
	/**
	 * Repeats delete while it reports success and the path still exists; a missing path does
	 * nothing.
	 */
	private static void DeleteFileFolder(String path) {
        Boolean retVal = false;
        File file = new File(path);
        if (file.exists()) {
            do {
                retVal = delete(file);
            } while (retVal && file.exists());
        }
    }
    
    /**
     * Deletes a file or an empty directory directly. For a non-empty directory it deletes each
     * child recursively and returns false, leaving the directory itself in place after this call.
     */
    private static Boolean delete(File file) {
        Boolean retVal = false;
        if (file.isDirectory()) {
            String[] fileList = file.list();
            if (fileList.length == 0) {
                retVal = file.delete();
            } else {
                int size = fileList.length;
                for (int i = 0; i < size; i++) {
                    String fileName = fileList[i];
                    String fullPath = file.getPath() + "/" + fileName;
                    File fileOrFolder = new File(fullPath);
                    delete(fileOrFolder);
                }
            }
        } else {
            retVal = file.delete();
        }
        return retVal;
    }
	
	private static void sendMail(String sendTo) {
		
		// Opens the system mail client with the mailto URI. An IOException is only printed.
		Desktop desktop = Desktop.getDesktop();
		
 
        try {
        	URI uri = URI.create(sendTo);
 
        	// send an e-mail
        	
        	desktop.mail(uri);
 
        } catch (IOException e) {
            e.printStackTrace();
        }
		
	}

	public static void OpenUrlInDefaultWebBrowser(String url) {
		
	    // Hands the URL to the operating system: rundll32 on Windows, open on macOS and a list of
	    // browsers on Linux. Any other system, and any exception, returns without doing anything.
	    Runtime rt = Runtime.getRuntime();
	 
	    try {
	        if (os.indexOf( "win" ) >= 0) {
	 
	            // exec(String) splits the command on whitespace, so the URL must not contain
	            // spaces.
	            rt.exec( "rundll32 url.dll,FileProtocolHandler " + url);
	 
	        } else if (os.indexOf( "mac" ) >= 0) {
	 
	            rt.exec( "open " + url);
	 
	        } else if (os.indexOf( "nix") >=0 || os.indexOf( "nux") >=0) {
	 
	            // Build a list of browsers to try, in this order.
	            String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror",
	                                         "netscape", "opera", "links", "lynx"};
	 
	            // Build a command string which looks like "browser1 "$1" || browser2 "$1" ||...";
	            // the URL is handed to the shell as $1 so it is never parsed as shell code.
	            StringBuffer cmd = new StringBuffer();
	            for (int i=0; i<browsers.length; i++)
	            cmd.append( (i==0  ? "" : " || " ) + browsers[i] +" \"$1\" ");
	 
	            // "sh" and the URL after the script become $0 and $1. Each || tries the next
	            // browser name only when the previous command fails, for example when epiphany is
	            // not installed.
	            rt.exec(new String[] { "sh", "-c", cmd.toString(), "sh", url });
	 
	        } else {
	           return;
	        }
	        }
	        catch (Exception e) {
	        return;
	      }
	    } 


		/**
		 * Whether the URL is on the bank's site: the scheme, host and port of bankURL.
		 */
		private static boolean isBankURL(String url) {
		  try {
		    URI bank = new URI(bankURL), page = new URI(url);
		    // The scheme is compared case-insensitively, as is the raw authority. A page at
		    // "host:443" does not match a bankURL whose authority is just "host", and a URL
		    // without an authority, such as about:blank, never matches.
		    return bank.getScheme().equalsIgnoreCase(page.getScheme()) && bank.getRawAuthority().equalsIgnoreCase(page.getRawAuthority());
		  } catch (URISyntaxException e) {
		    return false;
		  }
		}

		/**
		 * This is a convenience method that can be used to copy a network resource to a
		 * local file.
		 * 
		 * @param <code>link</code> The URL of the resource to copy.
		 *        <code>localFile</code> the location to copy the resource.
		 * @return none.
		 */
		private static void download(String link, File localFile) throws Exception {
		  System.out.println("Downloading " + link);
		  // open the url stream, wrap it an a few "readers"
		  URL url = new URL(link);
		  // The network stream is opened before the file, so a connection failure leaves no local
		  // file. The try-with-resources below closes both streams.
		  InputStream is = url.openStream();  // throws an IOException
		
		  // copy the resource to the file
		  try (is; FileOutputStream fos = new FileOutputStream(localFile)) {
		    // Buffering wraps the network stream while copyStream moves 1024 bytes at a time.
		    copyStream(new BufferedInputStream(is), fos);
		    fos.flush();
		  }
		} // end download
		/**
		 * An I/O helper method: reads from in and writes to out.
		 * @param <code>in</code> The stream to read from.
		 *        <code>out</code> the stream to write to.
		 * @return none.
		 */
		private static final void copyStream(InputStream in, OutputStream out) throws IOException {
		  byte[] buffer = new byte[1024];
		  int count = 0;
		
		  // read() returns -1 at end of stream, which ends the loop; only a zero-length buffer
		  // could return 0.
		  while ((count = in.read(buffer)) > 0) {
		    out.write(buffer, 0, count);
		  }
		} 
	
	
	
}
