import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*************************************************
 * 游戏主类
 *************************************************/
public class GameMIDlet extends MIDlet
{
	//中心服务器地址
	public static String serverUrl="http://203.0.113.79:7777/";
	public static String clientId="101";
	

    public Display display;
    public SplashCanvas splashCanvas;
    public boolean initFailed;
    public ChessCanvas chessCanvas = null;
    public TableCanvas tableCanvas;
   
	
	
    public MainMenu mainMenu;
	public String initialCode="20";
	//网络请求数据处理传输的线程类
	public HttpRequestQueue requestQueue;
    //用户配置文件
    public SettingsStore settingsStore;
    
	//初始化各组件，由startApp调用
	private final void initComponents() {
		// startApp runs this on every start, so the flag is cleared and every component but the
		// request queue, whose thread runs for the life of the application, is built again each time.
		initFailed = false;
		try {
			System.gc();
			//启动网络请求队列的单独线程
			if (requestQueue == null) {
				requestQueue = new HttpRequestQueue(this);
			}
			//主菜单界面
			mainMenu = new MainMenu(this);
			// MainMenu reads settings only from commandAction, so creating the store after the
			// menu is early enough for the menu itself.
			settingsStore = new SettingsStore("wapxfchinachess");
			//片头动画
			splashCanvas = new SplashCanvas(display, mainMenu);

		} catch (Exception exception) {
			// Any failure leaves the components partly built; startApp then skips the splash
			// animation.
			this.initFailed = true;
		}
	}
	


    //暂停游戏，由系统自动调用
    public final void pauseApp()
    {
    }

    //关闭游戏后数据清理,由系统自动调用
    public final void destroyApp(boolean unconditional)
    {
    }

    //显示某个画面
    public final void showScreen(Displayable next)
    {
        display.setCurrent(next);
    }
    //显示主菜单界面
    public final void showMainMenu()
    {
        display.setCurrent(mainMenu);
    }
    //退出游戏
    public final void exitApp()
    {
        notifyDestroyed();
    }

    //启动游戏,由系统自动调用
    public final void startApp()
    {
        // Must come before initComponents, because the SplashCanvas constructor calls
        // display.setCurrent.
        display = Display.getDisplay(this);
        // 描述文件设置了Server-Url时使用它，否则保留上面的地址
        String url = getAppProperty("Server-Url");
        if (url != null) {
            serverUrl = url;
        }
        initComponents();
        if (!initFailed) {
        	splashCanvas.startScroll();	
        } 
    }

}
