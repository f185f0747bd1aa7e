/*
 * Shows a logo on black, then slides the two halves of a title picture together from the top and
 * bottom edges, then switches to the next screen. startScroll drives the animation on a timer
 * thread by raising scrollOffset, which paint reads to place the images.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*************************************************
 * 片头动画视图
 *************************************************/
public final class SplashCanvas extends FullCanvas
{
    public Display display;
    public Displayable nextScreen;
    public Image topImage, bottomImage; 
    //动画的滚动帧之间间隔时间,控制动画的速度
    public Timer timer;
    //动画帧的象素偏移量
    public volatile int scrollOffset; 
    public final void paint(Graphics g)
    {
        g.setColor(0x0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // The offset stays 0 during the two-second delay before the first tick, so the logo shows
        // alone for that time.
        if(scrollOffset==0){

            //动画前的黑屏,显示logo
            try { 
                g.drawImage(Image.createImage("/images/whbw.png"), 19, 30, Graphics.TOP | Graphics.LEFT); 
            } catch(Exception ex) {
            }
            return;
            
        }
            
        if(this.topImage==null){
            try { 
                topImage = Image.createImage("/images/gamet.png"); 
                bottomImage = Image.createImage("/images/gameb.png"); 
            } catch(IOException ex) {
            }
        }

        // The top half starts half a screen above the edge and moves down while the bottom half
        // rises from the lower edge. With height 208 and a final offset of 105, the top half is
        // drawn at y 1 and the bottom half at y 103.
        g.drawImage(this.topImage, 0, scrollOffset-getHeight()/2, Graphics.TOP | Graphics.LEFT); 
        g.drawImage(this.bottomImage, 0, getHeight()-scrollOffset, Graphics.TOP | Graphics.LEFT); 
    }

    //构造函数
    public SplashCanvas(Display display, Displayable nextScreen) throws IOException
    {
        this.display = display;
        this.nextScreen = nextScreen;
        // The splash becomes the current screen as soon as it is built, before startScroll is
        // called.
        this.display.setCurrent(this);
    }

    //启动片头滚动动画，结束后销毁定时器并显示下一画面
    public final void startScroll()
    {
        //每个定时周期推进一帧
        TimerTask timerTask = 
            new TimerTask()
            {
                public final void run()
                {
                    // Steps shrink from 3 to 2 to 1 pixel to slow the slide. With height 208, 18
                    // ticks reach 54, 8 more reach 70 and 35 more reach 105, which is past 104, so
                    // the slide takes 61 ticks, about three seconds.
                    if ( scrollOffset < getHeight()/4 ){
                        scrollOffset+=3;
                    } 
                    else if ( scrollOffset < getHeight()/3 ) {
                        scrollOffset+=2;
                    } 
                    else {
                        scrollOffset+=1;
                    }
                    if ( scrollOffset > getHeight()/2 ) {
                        timer.cancel();
                        // The last frame stays up for 1.4 seconds before the next screen replaces
                        // it, and this sleep runs on the timer thread.
                        try {Thread.sleep(1400);} catch(Exception e){}
                        display.setCurrent( nextScreen );
                    } 
                    else
                    {
                        //重绘下一帧
                        repaint();
                        serviceRepaints();
                    }
                }
            };

        //开启定时器,延迟2s后绘制第一帧启动动画
        timer = new Timer(); 
        scrollOffset = 0;
        timer.schedule(timerTask, 2000, 50); // 每50ms一帧
    }
}
