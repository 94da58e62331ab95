/*
 * Loads an animation script from a binary resource and draws its frames from PNG strips that are
 * loaded only when first needed. The constructor fills two tables: per animation a short array of
 * header, frames and timing pairs, and per image a list of rectangles. drawFrame turns a tick
 * count into a frame, picks that frame's rectangle and transform, and draws the cut-out region.
 * unloadImages drops images to free memory.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationScript implements GameTables
{
   private String basePath;

   private Image[] images;
   /**
    * Per animation: image, frameCount, frameLength and timingCount, then frameCount pairs of
    * rectangle index and transform index, then timingCount pairs of tick threshold and frame
    * number.
    */
   private short[][] frames;
   /**
    * Per image, each rectangle takes four ints (x, y, width, height), read as unsigned shorts.
    */
   public int regions[][];

   public AnimationScript( String basePath )
   {
      this.basePath = basePath;

      DataInputStream in = null;
      
      try
      {
         in = new DataInputStream(
                  getClass().getResourceAsStream( basePath + ".s" ) );
   
         // The stream must begin with this fixed int; any other value throws an Error.
         if( in.readInt() != 1230176513 )
         {
            throw new Error( "Script File magic error" );
         }
         int count = in.read();
         frames = new short[ count ][];
         for( int i = 0; i < count; i++ )
         {
            short image = (short) in.read();
            short frameCount = (short) in.read();
            short frameLength = in.readShort();
            short regionCount = (short) in.read();
            frames[ i ] = new short[ 4 + 2 * frameCount + 2 * regionCount ];
   
            int ix = 0;
   
            frames[ i ][ ix++ ] = image;
            frames[ i ][ ix++ ] = frameCount;
            frames[ i ][ ix++ ] = frameLength;
            frames[ i ][ ix++ ] = regionCount;
   
            for( int j = 0; j < frameCount; j++ )
            {
               // Read as signed bytes, so values read back from -128 to 127.
               frames[ i ][ ix++ ] = in.readByte();
               frames[ i ][ ix++ ] = in.readByte();
            }
            for( int j = 0; j < regionCount; j++ )
            {
               frames[ i ][ ix++ ] = in.readShort();
               frames[ i ][ ix++ ] = (short) in.read();
            }
         }
         
         // This second count is the number of images, and it sizes both images and regions.
         short regionCount = (short) in.read();
         images  = new Image[ regionCount ];
         regions = new int[ regionCount ][];
         for( int i = 0; i < regionCount; i++ )
         {
            short rectCount = (short) in.read();
            regions[ i ] = new int[ rectCount * 4 ];
            int ix = 0;
            for( int j = 0; j < rectCount * 4; j++ )
            {
               regions[ i ][ ix++ ] = in.readShort() & 0xffff;
            }
         }
         
      }
      catch( IOException e )
      {
         e.printStackTrace();
      }
      finally
      {
         if( in != null )
            try
            {
               in.close();
            }
            catch( IOException ex ) {}
      }
   }
   
   private void logMessage( String message )
   {
   }

   public void drawFrame( Graphics g, int frameIx, int x, int y, int frame )
   {
      Image image = loadImage( frames[ frameIx ][ 0 ] );
      
      if( image == null )
         return;
      
      // Example: frameLength 30 and frame 65 give time 5; with one timing pair (10, 2), the test 5
      // < 10 selects frame 2. Time 0 skips the scan and draws frame 0; if no threshold exceeds
      // time, time itself is used as the frame number.
      int time = frame % frames[ frameIx ][ 2 ];
      
      if( time > 0 )
      {
         int ixFrame = 4 + 2 * frames[ frameIx ][ 1 ] + 2 * frames[ frameIx ][ 3 ] - 2;
         // Scans the timing pairs from the last back to the first and takes the first one whose
         // threshold is above time.
         for( int i = frames[ frameIx ][ 3 ]; i > 0; i-- )
         {
            if( time < frames[ frameIx ][ ixFrame ] )
            {
               time = frames[ frameIx ][ ixFrame + 1 ];
               break;
            }
            ixFrame -= 2;
         }
      }
      
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int w     = g.getClipWidth();
      int h     = g.getClipHeight();

      int offset = time * 2 + 4;
      // The frame entry holds a rectangle index; times four gives where that rectangle starts in
      // the image's list.
      offset = frames[ frameIx ][ offset ] * 4;
      
      short imageIx = frames[ frameIx ][ 0 ];
      short flags    = frames[ frameIx ][ time * 2 + 5 ];
      
      int wr = regions[ imageIx ][ offset + 2 ];
      int hr = regions[ imageIx ][ offset + 3 ];

      g.drawRegion( image, 
                        regions[ imageIx ][ offset ],
                        regions[ imageIx ][ offset + 1 ],
                        wr, hr, SCRIPT_TRANS[ flags ], x, y, 
                        Graphics.TOP | Graphics.LEFT );
      // Puts back the clip that was read before drawing, so the caller keeps its clip.
      g.setClip( clipX, clipY, w, h );
   }
   
   public int getFrameHeight( int frame, int regionIx )
   {
      if( frame < 0 || frame >= frames.length || 
          regionIx < 0 || regionIx >= frames[ frame ][ 1 ] )
         return 0;

      // Skips the four header shorts, since frame entry n starts at 4 + 2n, which is 2 * (n + 2);
      // e.g. regionIx 1 reads index 6.
      regionIx += 2;
      return regions [ frames[ frame ][ 0 ] ]
                     [ 3 + frames[ frame ][ regionIx * 2 ] * 4 ];
   }
   
   public int getFrameWidth( int frame, int regionIx )
   {
      if( frame < 0 || frame >= frames.length || 
          regionIx < 0 || regionIx >= frames[ frame ][ 1 ] )
         return 0;

      regionIx += 2;
      // Same lookup as getFrameHeight, but reads the width at offset 2 of the rectangle.
      return regions [ frames[ frame ][ 0 ] ]
                     [ 2 + frames[ frame ][ regionIx * 2 ] * 4 ];
   }

   
   private Image loadImage( int imageIx )
   {
      // A failed load leaves the slot null, so drawFrame draws nothing and the next call tries
      // again; gc runs first to make room for the image.
      if( images[ imageIx ] == null )
      {
         System.gc();
         logMessage( "Geting " + imageIx );
         try
         {
            images[ imageIx ] = Image.createImage( basePath + imageIx + ".png" );
         }
         catch( Exception ex )
         {
         }
      }
      return images[ imageIx ];
   }
   
   /**
    * A negative argument clears every image; otherwise the argument is an animation index and only
    * that animation's image is dropped. Values at or past the animation count clear nothing but
    * still run gc.
    */
   public void unloadImages( int imageIx )
   {
      if( imageIx < 0 )
      {
         for( int i = images.length - 1; i >= 0; i-- )
            images[ i ] = null;
      }
      else if( imageIx < frames.length )
         images[ frames[ imageIx ][ 0 ] ] = null;
      
      System.gc();
   }
}
