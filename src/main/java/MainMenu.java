/*
 * Builds the main menu list with its icons and the level, gender, rules and version screens it
 * leads to, and handles the commands from all of them in one listener. Choosing start asks the
 * table screen to begin. Level and gender open lists preselected from the settings store, and the
 * choice is saved back as a digit. Rules and version show fixed text, and exit ends the
 * application. Each sub-screen returns to the main menu through the midlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/*************************************************
 * 主菜单视图
 *************************************************/
public final class MainMenu extends List 
		implements CommandListener
{
    public GameMIDlet midlet;
    public TableCanvas tableCanvas;
    public List levelList,genderList;
    public Form rulesForm,versionForm;
    public Command backCommand,okCommand;
    public Image startIcon, levelIcon, genderIcon, rulesIcon, versionIcon,exitIcon;

    public MainMenu(GameMIDlet midlet) throws IOException
    {
    	    	
        super("中国象棋", List.IMPLICIT);
        this.midlet = midlet;
        // The table screen is created here and kept so that menu item 0 can start a game on it.
        tableCanvas=new TableCanvas(this.midlet);   
        
        StringItem versionItem = new StringItem(null, "联网中国象棋，示例工作室出品，Version 1.0.1");
                
		StringItem rulesItem = new StringItem(null, "游戏规则:对局时，由执红棋的一方先走，双方轮流各走一着，直至分出胜、负、和，对局即终了。轮到走棋的一方，将某个棋子从一个交叉点走到另一个交叉点，或者吃掉对方的棋子而占领其交叉点，都算走一着，详情请登陆网站www.xiangqi.example");
		
        okCommand = new Command("确定", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 1);

        //Icons
        startIcon = loadIcon( 0, 0, 12, 12, "icons.png");
        // Each icon is a 12 by 12 cell of one sheet, chosen by its x offset. The sheet is loaded
        // again for every icon.
        levelIcon = loadIcon( 12, 0, 12, 12, "icons.png");
        loadIcon( 24, 0, 12, 12, "icons.png");
        genderIcon = loadIcon( 72, 0, 12, 12, "icons.png");
        rulesIcon = loadIcon( 96, 0, 12, 12, "icons.png");
        versionIcon = loadIcon( 48, 0, 12, 12, "icons.png");
        exitIcon= loadIcon( 36, 0, 12, 12, "icons.png");

        //menu items
        append("开始游戏", startIcon);
        // Positions run from 0 for start to 5 for exit, and the switch in commandAction depends on
        // exactly this order.
        append("游戏级别", levelIcon);
        append("选择性别", genderIcon);
        append("游戏规则", rulesIcon);
        append("游戏版本", versionIcon);
        append("退出游戏", exitIcon);
        addCommand( okCommand );
        setCommandListener(this);

		//游戏版本,显示版本号
		versionForm = new Form("游戏版本");

		versionForm.append(versionItem);
		// Both forms and both lists share this listener, which tells them apart by the displayable
		// it receives.
		versionForm.setCommandListener(this);
        versionForm.addCommand(backCommand);

		//游戏说明
		rulesForm = new Form("游戏指导");
		rulesForm.append(rulesItem);
        rulesForm.addCommand(backCommand);
        rulesForm.setCommandListener(this);
		
		//选择性别
		genderList=new List("请选择性别", List.IMPLICIT);
		genderList.append("男", null);
		genderList.append("女", null);
		genderList.addCommand( okCommand );
		genderList.addCommand( backCommand );
		genderList.setCommandListener( this );
		
		//选择游戏级别
		levelList=new List("选择级别", List.IMPLICIT);
		levelList.append("初级", null);
		levelList.append("中级", null);
		levelList.append("高级", null);
		levelList.append("专业", null);
		levelList.addCommand( okCommand );
		levelList.addCommand( backCommand );
		levelList.setCommandListener( this );

    }

	/**
	 * Drawing at (-x, -y) puts the wanted cell at the origin of the small image. The result is
	 * an immutable copy. The sheet is read again on every call, and a
	 * missing file throws out of the MainMenu constructor, which sets initFailed.
	 */
	public static final Image loadIcon(int x, int y, int width, int height, 
			String fileName) throws IOException
    {
        // createImage with a width and height gives a blank mutable image that can be drawn on.
        Image bigImage = Image.createImage("/images/"+fileName);
        Image smallImage = Image.createImage(width, height);
        Graphics g = smallImage.getGraphics();
        g.drawImage(bigImage, -x, -y, Graphics.TOP | Graphics.LEFT);
        return Image.createImage(smallImage);
    }


    //菜单的响应函数
    public final void commandAction(Command c, Displayable s)
    {
        // Commands are routed by source screen: the main list, the gender list, the level list,
        // and everything else, which covers the two forms whose only command is back.
        if( s == this){

            if (c == List.SELECT_COMMAND || c == okCommand) 
            {
                switch(getSelectedIndex()) 
                {
                    case 0:
                        tableCanvas.sendInit(true);
                        break;
                    case 1:
                    	// Record 2 holds the level as a digit from 0 to 3 in the level list's
                    	// order. readRecord returns "0" when the store can't be read, so in that
                    	// case the list starts on the first level.
                    	int gameLevel=Integer.parseInt(midlet.settingsStore.readRecord(2));
                    	levelList.setSelectedIndex(gameLevel, true);
                    	midlet.showScreen(levelList);
                        break;
                    case 2:
                    	// Record 3 holds the gender as 0 or 1 in the gender list's order, and that
                    	// value preselects the list.
                    	int gender=Integer.parseInt(midlet.settingsStore.readRecord(3));
                    	genderList.setSelectedIndex(gender, true);
                        midlet.showScreen(genderList);
                        break;
                    case 3:
                        midlet.showScreen(rulesForm);
                        break;
                    case 4:
                        midlet.showScreen(versionForm);
                        break;
                    case 5:
                        midlet.exitApp();
                        break;
                }
            }
        }     
        else if(s==genderList)
        {
            if (c == List.SELECT_COMMAND || c == okCommand){
                int selectedItem=genderList.getSelectedIndex();
                String menuString=genderList.getString(selectedItem);
                // The choice is saved by matching the item text, not its index, so these labels
                // must equal the ones appended in the constructor.
                if(menuString.equals("男")){
                    midlet.settingsStore.writeRecord((byte)3, "0");
                }
                else if(menuString.equals("女")){
                    midlet.settingsStore.writeRecord((byte)3, "1");
                }
                midlet.showMainMenu();            
            }
        	else{
        		//显示上一级菜单
                midlet.showMainMenu();
        	}        	        
        }
        else if(s==levelList)
        {

            if (c == List.SELECT_COMMAND || c == okCommand){
                int selectedItem=levelList.getSelectedIndex();
                String menuString=levelList.getString(selectedItem);
                // The four levels are stored as 0 to 3 in list order, the same digit that is later
                // read back into setSelectedIndex from record 2.
                if(menuString.equals("初级")){
                    midlet.settingsStore.writeRecord((byte)2, "0");
                }
                else if(menuString.equals("中级")){
                    midlet.settingsStore.writeRecord((byte)2, "1");
                }
                else if(menuString.equals("高级")){
                    midlet.settingsStore.writeRecord((byte)2, "2");
                }
                else if(menuString.equals("专业")){
                    midlet.settingsStore.writeRecord((byte)2, "3");
                }
                midlet.showMainMenu();
                
            }
        	else{
        		//显示上一级菜单
                midlet.showMainMenu();
        	}
        }
        else 
        {
        	//显示上一级菜单
            midlet.showMainMenu();
        }
    }

   
}
