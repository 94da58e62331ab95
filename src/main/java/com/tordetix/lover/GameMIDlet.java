/*
 * Starts the game as a MIDlet: the constructor puts the instance and display in static fields,
 * shows a GameView and runs it on its own thread. The lifecycle methods stop the music and set the
 * paused flag, and three static helpers translate between device key codes and Canvas game
 * actions.
 */
package com.tordetix.lover;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;
import unnamed.MenuScreen;

public class GameMIDlet extends MIDlet
{    
   /**
    * Set first in the constructor; MidiStore.readResource loads resources through this field, so
    * it must be set before any loading.
    */
   public static GameMIDlet instance = null;
   public boolean paused = false;
   
   public static Display display;
   public static GameView game;

   public GameMIDlet()
   {
        try
        {
           instance = this;
           display = Display.getDisplay(instance);
           game = new GameView();
           display.setCurrent(game);

           // The game runs on its own thread so the constructor can return; any failure while
           // building the view prints the trace and ends the MIDlet through quit.
           new Thread( game ).start();
        }
        catch( Throwable e )
        {
           e.printStackTrace();
           quit();
        }
   }
   
   public void destroyApp(boolean unconditional)
   {
      game = null;
   }
   
   public void quit()
   {
      // Music is stopped first and any failure is ignored, so the MIDlet is still destroyed when
      // no music was set up.
      try
      {
         MenuScreen.music.stopPlayer();
      }
      catch( Exception e )
      {
      }
      
      try
      {
          destroyApp( true );
          notifyDestroyed();
      }
      catch( Exception e )
      {
      }
   }

   public void pauseApp()
   {
       paused = true;
       MenuScreen.music.stopPlayer();
       
       // Pausing during play pushes menu state 5; other screens keep their state.
       if( game.menu.isPlaying() )
           game.menu.pushState( (byte) 5 );
   }
   public void startApp()
   {
      paused = false;
   }

   /**
    * Maps both negative key codes and number keys to Canvas actions; -21, -22 and unknown codes
    * give 0. For each of the nine actions, minisoyoKeyCode returns a code that this method maps
    * back to the same action, e.g. DOWN gives -6 and -6 gives DOWN.
    */
   public static int minisoyoGameAction( int key )
   {
      if( key == -21 )               return 0;
      if( key == -22 )               return 0;
      if( key == -20 )               return Canvas.FIRE;
      if( key == Canvas.KEY_NUM5 )   return Canvas.FIRE;
      if( key == -1 )                return Canvas.UP;
      if( key == Canvas.KEY_NUM2 )   return Canvas.UP;
      if( key == -6 )                return Canvas.DOWN;
      if( key == Canvas.KEY_NUM8 )   return Canvas.DOWN;
      if( key == -2 )                return Canvas.LEFT;
      if( key == Canvas.KEY_NUM4 )   return Canvas.LEFT;
      if( key == -5 )                return Canvas.RIGHT;
      if( key == Canvas.KEY_NUM6 )   return Canvas.RIGHT;
      if( key == Canvas.KEY_POUND )  return Canvas.GAME_D;
      if( key == Canvas.KEY_STAR )   return Canvas.GAME_C;
      if( key == Canvas.KEY_NUM9 )   return Canvas.GAME_B;
      if( key == Canvas.KEY_NUM7 )   return Canvas.GAME_A;
      
      return 0;
   }
   public static int minisoyoKeyCode( int kind )
   {
      if( kind == Canvas.UP )      return -1;
      if( kind == Canvas.DOWN )    return -6;
      if( kind == Canvas.LEFT )    return -2;
      if( kind == Canvas.RIGHT )   return -5;
      if( kind == Canvas.FIRE )    return -20;
      if( kind == Canvas.GAME_A )  return Canvas.KEY_NUM7;
      if( kind == Canvas.GAME_B )  return Canvas.KEY_NUM9;
      if( kind == Canvas.GAME_C )  return Canvas.KEY_STAR;
      if( kind == Canvas.GAME_D )  return Canvas.KEY_POUND;
      return 0;
   }
   /**
    * Renumbers negative device codes into the set minisoyoGameAction reads, and passes other codes
    * through. Chained, raw -3 becomes -2 and then LEFT, while raw -6 becomes -21 and then 0.
    */
   public static int minisoyoKeyConvert( int keyCode )
   {
      if( keyCode == -6 ) return -21;
      if( keyCode == -7 ) return -22;
      if( keyCode == -5 ) return -20;
      if( keyCode == -1 ) return -1;
      if( keyCode == -2 ) return -6;
      if( keyCode == -3 ) return -2;
      if( keyCode == -4 ) return -5;
      return keyCode;
   }
}
