/*
 * Shows the help text as a scrollable window of twelve lines, fading in on entry and fading out on
 * exit. runScene resets the state, then issues throttled repaints until state[result] turns
 * nonnegative. Each paint reads keys while scrolling, advances the mode (0 opening fade, 2
 * scrolling, 1 closing fade) and draws. Key code -7 while scrolling starts the closing fade, whose
 * completion stores the menu slot as the result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class HelpScene extends GameScene
{
    /**
     * Typed app reference, set by init; null until runScene starts.
     */
    private kof_app app = null;
    private SpriteCanvas renderer = null;
    /**
     * drawHelp redraws only while this is set; scrolling, the fade views and refresh set it.
     */
    private boolean dirty;
    public int width = 176;
    public int height = 208;
    /**
     * These fields hold indices into state, not values: scrollOffset 7 means state[7] is the
     * offset, and stateSize 8 covers indices 0..7; index 0 is written as a literal for the mode.
     */
    public int mode = 0;
    public int prevMode = 1;
    public int timer = 2;
    public int result = 3;
    public int prevKeys = 4;
    public int phase = 5;
    public int repeatCount = 6;
    public int scrollOffset = 7;
    public int stateSize = 8;
    /**
     * Static and rebuilt by every init, so the scroll position restarts at the top each time the
     * scene is entered.
     */
    public static int[] state = null;
    public int lineCount = HelpScene.helpLines.length;
    /**
     * While set, paint skips key polling and draws the two-entry popup instead of the yellow
     * arrow.
     */
    private boolean showMenu = false;
    private int menuIndex = 1;

    private static String[] helpLines =
    {
        "  KOF拳皇热血排球（ABC正版）", "       客服电话:12345678", " 客服邮箱:help@mail.example", "", "[规则]", "本大会是两人一组的队伍战，由", "先取得2局，每局为10分的队伍", "为获胜.", "", "基本规则与排球相同，使球落在", "对方场地即可得1分.", "", "但是,因不同角色也有可能会把球", "打越球网至对方的场地,因此注意", "不要疏忽大意.", "", "[游戏模式]", "选择\"开始\"菜单:", "准备举行一场决定世界最强的淘", "汰赛.", "", "选择\"训练\"菜单:", "可以随意跟任何对手进行练习赛.", "", "[控制键操作]", "上键或2键:人物跳起.", "", "9键:对所需线路进行上下的替换",
        ".由于是在跳跃中击打球,因此球", "也有可能到别的线路上.", "", "左,右键或4,6键:人物前后移动.", "", "中间键或5键:攻击、接球、托球", "等,根据场合的不同,确定动作.", "", "左软键:显示菜单.", "", "下键或8键:没有达到规定能量时", "必杀技无法使用，能量存满时即", "可使用必杀技。", "", "[各种图表]", "画面下部有两个图表用来表示体", "力值和能量值.", "", "主攻的体力值变为0时1局结束,", "助攻的体力值变为0时,助攻倒下.", "", "下方有可显示击球得分时机的图", "表，是判断击回对方所发过来球", "的时机的图表。抓住时机按下回", "击键!", "", "[使用必杀技]", "必杀技能量表显示为满时，即可", "按下键或8键使用必杀技。同时", "，必杀技能量表会随着每次攻击", "而增加.", "", "必杀技根据人物的不同各有特色,", "可体验到不同的游玩乐趣，请多", "多尝试吧!"
    };

    public HelpScene()
    {
        this.app = null;
        this.renderer = null;
    }


    /**
     * Must run before any paint, since paint reads app, renderer and state; result -1 keeps
     * runScene looping.
     */
    private void init()
    {
        this.app = (kof_app)this.getApp();
        this.renderer = this.app.getCanvas();

        this.dirty = true;

        this.state = new int[ this.stateSize ];

        this.state[ this.phase ] = 0;

        this.setMode( 0 );

        this.state[ this.phase ] = 2;

        this.state[ this.result ] = -1;

        this.state[ this.timer ] = 0;

        this.state[ this.scrollOffset ] = 0;

        this.state[ this.repeatCount ] = 0;
    }

    /**
     * Copies the old mode to index 1 before writing index 0; synchronized so both writes happen
     * together when called from the key callback and from paint.
     */
    private synchronized void setMode( int m )
    {
        this.state[ this.prevMode ] = this.state[ 0 ];

        this.state[ 0 ] = m;
    }

    public void scroll( int count )
    {
        this.state[ this.scrollOffset ] += count;

        if( this.state[ this.scrollOffset ] < 0)
        {
            this.state[ this.scrollOffset ] = 0;
        }
        else if( this.state[ this.scrollOffset ] > this.lineCount - 12)
        {
            this.state[ this.scrollOffset ] = this.lineCount - 12;
        }
    }

    private void drawHelp( Graphics g )
    {
        // paint also clears only when dirty, so an unchanged frame draws no text.
        if ( !this.dirty ) return;

        String s = null;

        this.app.drawLetterbox( g );
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, 176, 208 );
        this.app.drawColorBars( g );

        // Each visible line is drawn four times in grey, shifted one pixel left, right, up and
        // down, then once in white on top, giving a one-pixel outline.
        int[][] outlineOffsets =
        {
            { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }
        };
        
        g.setColor( 0x505050 );

        for ( int j = 0; j < 4; j++ )
        {
            for ( int i = 0; i < 12; i++ )
            {
                s = HelpScene.helpLines[ this.state[ this.scrollOffset ] + i ];
                // Rows are 14 pixels apart from y 15, so row 11 sits at y 169.
                g.drawString( s, 5 + outlineOffsets[j][0], 15 + ( 14 * i ) + outlineOffsets[j][1], Graphics.TOP | Graphics.LEFT );
            }
        }

        this.drawScrollArrows( g );

        g.setColor( 0xFFFFFF );

        for ( int i = 0; i < 12; i++ )
        {
            s = HelpScene.helpLines[ this.state[ this.scrollOffset ] + i ];
            g.drawString( s, 5, 15 + ( 14 * i ), Graphics.TOP | Graphics.LEFT );
        }

        this.dirty = false;
    }

    private void drawScrollArrows( Graphics g )
    {
        // Up triangle, 2 to 10 pixels wide over y 195..199, only when lines exist above the
        // window.
        if ( this.state[ this.scrollOffset ] != 0 )
        {
            g.setColor( 0x0C9ACC );
            g.fillRect( 82, 195, 2, 1 );
            g.fillRect( 81, 196, 4, 1 );
            g.fillRect( 80, 197, 6, 1 );
            g.fillRect( 79, 198, 8, 1 );
            g.fillRect( 78, 199, 10, 1 );
        }

        // Down triangle over y 202..206, only when the window is not at the last allowed offset.
        if ( this.state[ this.scrollOffset ] != this.lineCount - 12 )
        {
            g.setColor( 0x0C9ACC );
            g.fillRect( 78, 202, 10, 1 );
            g.fillRect( 79, 203, 8, 1 );
            g.fillRect( 80, 204, 6, 1 );
            g.fillRect( 81, 205, 4, 1 );
            g.fillRect( 82, 206, 2, 1 );
        }
    }

    private void drawOpeningView( Graphics g )
    {
        // Once stepFadeOut reports done, the mode becomes scrolling; dirty is forced every frame
        // so the text is redrawn under the fade bars.
        if ( this.app.stepFadeOut( 4, 2 ) ) this.setMode( 2 );
        this.dirty = true;
        this.drawHelp( g );
        this.app.drawFadeBars( g );
    }

    private void drawClosingView( Graphics g )
    {
        // Once the fade finishes, the menu slot becomes the result, and runScene returns it on its
        // next accepted frame.
        if ( this.app.stepFadeIn( 4, 2 ) ) this.state[ this.result ] = this.app.stateMenu;
        this.dirty = true;
        this.drawHelp( g );
        this.app.drawFadeBars( g );
    }

    private void drawScrollView( Graphics g )
    {
        this.drawHelp( g );
    }

    /**
     * Polls the key mask each frame instead of relying on key events.
     */
    private void handleInput()
    {
        kof_app.keyPending = true;
        int keys = this.app.getKeyMask();

        // A mask of exactly 262144 is treated as the down bit 32768.
        if( keys == 262144)
        {
            keys = 32768;
        }

        // Bit 4096 scrolls up and wins over 32768 when both are held.
        if( ( keys & 4096) != 0)
        {
            // A fresh press scrolls one line and restarts the hold counter. Counting from that
            // frame, the counter reaches 6 on the sixth frame, so auto-scroll begins on the
            // seventh held frame, then moves one line per frame.
            if( ( this.state[ this.prevKeys ] & 4096 ) == 0)
            {
                this.scroll( -1 );
                this.dirty = true;
                this.state[ this.repeatCount ] = 0;
            }
    
            if( this.state[ this.repeatCount ] > 5)
            {
                this.scroll( -1 );
                this.dirty = true;
            }
    
            // Capping at 100 keeps the counter bounded during a long hold.
            if( this.state[ this.repeatCount ] < 100)
            {
                this.state[ this.repeatCount ] += 1;
            }
        }
        else if( ( keys & 32768 ) != 0)
        {
            if( ( this.state[ this.prevKeys ] & 32768 ) == 0)
            {
                this.scroll( 1 );
                this.dirty = true;
                this.state[ this.repeatCount ] = 0;
            }
    
            if( this.state[ this.repeatCount ] > 5)
            {
                this.scroll( 1 );
                this.dirty = true;
            }
    
            if( this.state[ this.repeatCount ] < 100)
            {
                this.state[ this.repeatCount ] += 1;
            }
        }

        // Stored for next frame's press detection, after the 262144 remap.
        this.state[ this.prevKeys ] = keys;
    }

    public int runScene()
    {
        this.init();

        while ( !this.app.finished )
        {
            // throttle returns -1 until the frame delay has passed, so the loop spins without
            // repainting.
            if ( this.app.throttle() != 0 )
            {
                continue;
            }

            if ( this.state[ this.result ] >= 0) return this.state[ this.result ];

            this.app.repaintScreen();
        }

        // Reached when app.finished is set; the returned 0 is only a placeholder slot.
        this.app.destroyApp( true );
        return 0;
    }

    public void paint( Graphics g )
    {
        g.setFont( this.app.font );

        if ( this.dirty )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, this.app.getScreenWidth(), this.app.getScreenHeight() );
        }

        // Keys are ignored during both fades and while the popup is shown.
        if( this.state[ 0 ] == 2 && !this.showMenu )
        {
            this.handleInput();
        }

        switch( this.state[ 0 ] )
        {
            case 0:
                this.drawOpeningView( g );
                break;

            case 1:
                this.drawClosingView( g );
                break;

            case 2:
                this.drawScrollView( g );
                break;
        }

        this.app.drawLetterbox( g );

        this.renderer.onPointerMove( 0, 0 );

        // White 90x35 popup at y 173; anchor 17 is TOP|HCENTER, and the cursor images sit at y 173
        // for entry 1 or y 190 for entry 2.
        if ( this.showMenu )
        {
            g.setColor( 255, 255, 255 );
            g.fillRect( 0, 208-35, 90, 35 );
            g.setColor( 0 );
            g.drawImage( this.app.spriteImages[15], 5, 208-35+(17)*(this.menuIndex-1), 17 );
            g.drawImage( this.app.spriteImages[16], 43, 208-35+(17)*(this.menuIndex-1), 17 );
            g.drawString( "返回", 13, 208-31, 0 );
            g.drawString( "退出", 14, 208-14, 0 );
        }
        else
        {
            // Yellow downward triangle at the bottom right, x 160..169.
            g.setColor( 255, 255, 0 );
            g.fillRect( 160, 202, 10, 1 );
            g.fillRect( 161, 203, 8, 1 );
            g.fillRect( 162, 204, 6, 1 );
            g.fillRect( 163, 205, 4, 1 );
            g.fillRect( 164, 206, 2, 1 );
        }
    }

    public void keyPressed( int k )
    {
        switch ( k )
        {
            // Only acts while scrolling, so presses during a fade cannot restart the closing fade.
            case -7:
                if ( this.state[ 0 ] == 2 ) this.setMode( 1 );
                break;

            case Canvas.UP:

                // With two entries, up and down both just toggle menuIndex between 1 and 2.
                if ( this.showMenu )
                {
                    if( this.menuIndex == 1 )
                    {
                        this.menuIndex = 2; 
                    }
                    else if( this.menuIndex == 2 )
                    {
                        this.menuIndex = 1;
                    }
                }
                break;

            case Canvas.DOWN:

                if ( this.showMenu )
                {
                    if( this.menuIndex == 1 )
                    {
                        this.menuIndex = 2; 
                    }
                    else if( this.menuIndex == 2 )
                    {
                        this.menuIndex = 1;
                    }
                }
                break;
        }
    }

    public void keyReleased( int k )
    {
    }

    public void keyRepeated( int k )
    {
    }

    /**
     * Forces a full redraw, including the black clear in paint.
     */
    public void refresh()
    {
        this.dirty = true;
        this.app.repaintScreen();
    }
}
