/*
 * Moves and draws one piece of the grid, easing its pixel position toward a target cell over a set
 * number of update calls. kind 0 starts on cell (5, 3) and is moved by the move methods; kind 1
 * roams in a three-state loop that visits random cells and calls world.bumpCell; any kind other
 * than 0, 1 and 2 plays the frame equal to its kind and hides when its move ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid piece on 10 rows (0 to 9) and 6 columns (0 to 5). kind 2 draws text; other kinds draw a
 * script animation.
 */
public class Sprite implements GameTables
{
   private AnimationScript script;
   private int frameIndex;
   public  int row;
   public  int col;
   private int posX;
   private int posY;
   private int targetX;
   private int targetY;
   private int moveTicks;
   private byte kind;
   private int state = 0;
   public  int delay = 0;
   
   public  int color;
   private String text;
   private GameView world;
   
   private short textWidth;
   private short textHeight;
   
   public  boolean visible = true;
   
   public Sprite( GameView world, byte kind, Object data )
   {
      this.world = world;
      this.kind  = kind;
      setData( data );
   }
   
   public boolean moveDown()
   {
      // Each move shifts one cell if the result stays inside the grid and eases there over 3
      // ticks; at an edge nothing changes and false is returned.
      if( row < 9 )
      {
         row++;
         resetMove(3);
         return true;
      }
      return false;
   }
   public boolean moveLeft()
   {
      if( col > 0 )
      {
         col--;
         resetMove(3);
         return true;
      }
      return false;
   }
   public boolean moveRight()
   {
      if( col < 5 )
      {
         col++;
         resetMove(3);
         return true;
      }
      return false;
   }
   public boolean moveUp()
   {
      if( row > 0 )
      {
         row--;
         resetMove(3);
         return true;
      }
      return false;
   }
   
   public boolean update()
   {
      if( moveTicks > 0 )
      {
         // Each tick covers 1/moveTicks of the remaining gap and lands on the target when
         // moveTicks is 1: from 0 toward 90 over 3 ticks, posX goes 30, 60, 90.
         posX = ( targetX + posX * ( moveTicks - 1 ) ) / moveTicks;
         posY = ( targetY + posY * ( moveTicks - 1 ) ) / moveTicks;
         moveTicks--;    

         if( kind == 1 )
         {
            // The jitter is added after easing, so the offset from the last tick stays on posX.
            posX += GameView.randomRange( 2, 5 );
         }
         else if( kind != 0 )
         {
            posX += GameView.randomRange( -1, 1 );
         }
      }
      else if( kind == 1 )
      {
         // State 0 means the chosen cell is reached: bump it and drop to the bottom right. State 1
         // rises to the top. State 2 waits out delay, then picks a random cell and travels there
         // over 24 ticks.
         switch( state )
         {
            case 0:
               world.bumpCell( row, col );
               setMoveTarget( GameView.canvasWidth - 34, GameView.canvasHeight - 17, 6 );
               state = 1;
               break;
               
            case 1:
               setMoveTarget( GameView.canvasWidth - 34, 0, 20 );
               state = 2;
               break;
               
            case 2:
               if( delay > 0 ) delay--;
               else
               {
                  row = GameView.randomRange( 0, 9 );
                  col = GameView.randomRange( 0, 5 );
                  resetMove( 24 );
                  state = 0;
               }
               break;
         }
      }
      else if( kind != 0 )
      {
         // Once its move ends, a piece of another non-zero kind hides and returns true; no other
         // path returns true.
         visible = false;
         return true;
      }
      
      return false;
   }
   
   public void setData( Object data )
   {
      switch( kind )
      {
         case 0:
            script = (AnimationScript)data;
            frameIndex   = 0;
            row     = 5;
            col     = 3;
            resetMove(0);
            // Copying the target places kind 0 on its cell at once, without easing.
            posX = targetX;
            posY = targetY;
            break;
            
         case 1:
            setMove( GameView.canvasWidth - 17, GameView.canvasHeight - 17,
                     GameView.canvasWidth - 17, 0, 20 );
            // Starts in state 2, so after rising it waits out delay before it picks its first
            // cell.
            state = 2;
            script = (AnimationScript)data;
            frameIndex   = 19;
            break;
            
         case 2:
            text   = (String)data;
            // A zero width makes draw measure the new text on its next call.
            textWidth = 0;
            break;
            
         default:
            frameIndex = kind;
            script = (AnimationScript)data;
      }
   }

   public void setIdleDelay()
   {
      // Counted down once per update while kind 1 waits in state 2.
      delay = 200;
   }
   
   public void draw( Graphics g )
   {
      if( ! visible )
         return;
      
      if( kind == 2 )
      {
         if( textWidth == 0 )
         {
            char chars[] = text.toCharArray();
            textWidth  = (short) MenuScreen.font.charsWidth( chars, 0, chars.length );
            textHeight = (short) MenuScreen.fontHeight;
         }
         g.setColor( color );
         g.drawString( text, 
                       posX - textWidth / 2, posY - textHeight / 2, 
                       Graphics.TOP | Graphics.LEFT );
      }
      else
      {
         script.drawFrame( g, frameIndex, posX, posY, (int) world.frameCount );
         if( kind == 1 && state == 0 )
         {
            // The selection mark shows only while kind 1 travels to its chosen cell.
            world.drawSelection( g, row, col );
         }
      }
   }

   public void setMove( int x, int y, int xt, int yt, int t )
   {
      this.posX = x;
      this.posY = y;
      this.targetX = xt;
      this.targetY = yt;
      this.moveTicks = t;
   }
   public void setMoveTarget( int xt, int yt, int t )
   {
      this.targetX = xt;
      this.targetY = yt;
      this.moveTicks = t;
   }
   private void resetMove( int ticks )
   {
      moveTicks = ticks;
      // col 3 and row 5 give x 37 + 51 - 1 = 87 and y 1 + 85 - 1 = 85.
      targetX   = 37 + 17 * col - 1;
      targetY   = 1 + 17 * row - 1;
   }
}
