import java.io.IOException;


// Opens a URL in the browser named by boxit.getBrowser() (ini [Help] Browser=, default mozilla)
public class BrowserLauncher {

	public static void openURL(String url) throws IOException {
		Runtime.getRuntime().exec(new String[] {boxit.getBrowser(), url});
	}

}
