/*
 * Provides two services: a small file system in the record store "fs", with bundled resources as
 * fallback, used for the settings, and a MIDI player run by its own thread. Record 1 is a table:
 * an 8-byte header, whose last two bytes head a chain of free records, then 8-byte entries of a
 * 6-byte name key and a big-endian record id. Each file call opens the store, works on the table
 * in fat, and closes it. play() only posts a request; the constructor's thread builds and starts
 * the Player.
 */
package unnamed;

import com.tordetix.lover.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MidiStore implements GameTables, Runnable, PlayerListener
{
   /**
    * Monitor that play() notifies and run() waits on; pending is handed over under it.
    */
   private Object lock = new Object();
   private Player player;
   
   /**
    * Current track, or -1 for none; stopPlayer resets it, which lets the next play() skip its 500
    * ms check.
    */
   public int track;
   public long lastPlayTime;
   /**
    * Track waiting for run() to start it, or -1 for none.
    */
   public int pending = -1;

   public MidiStore(){
      track = -1;

      new Thread( this ).start();
   }
   
   //--------------------------------------------------------------------------
   // Records
   //--------------------------------------------------------------------------
   
   private static RecordStore store;      
   /**
    * Copy of record 1 while the store is open; null after closeStore.
    */
   private static byte fat[];
   
   private static void closeStore()
   {
      try
      {
         if( store != null )
            store.closeRecordStore();
         fat = null;
      }
      catch( RecordStoreNotOpenException ex )
      {}
      catch( RecordStoreException ex )
      {}
      // store is cleared even when closing throws, so the next openStore starts afresh.
      store = null;
   }
   private static void openStore() throws RecordStoreException
   {
      // On an empty store the header becomes the first record added, which RecordStore numbers 1,
      // the id read on later opens.
      store = RecordStore.openRecordStore( "fs", true );
      if( store.getNumRecords() > 0 )
      {
         fat   = store.getRecord( 1 );
         logRead( "FAT read", fat );
      }
      else
      {
         fat = new byte[ 8 ];
         fat[ 0 ] = (byte) 'M'; // magic constant
         fat[ 1 ] = (byte) 'F';
         fat[ 2 ] = (byte) 'A';
         fat[ 3 ] = (byte) 'T';
         fat[ 4 ] = 0;
         fat[ 5 ] = 0;
         fat[ 6 ] = 0; // FAT chain
         fat[ 7 ] = 0;
         
         store.addRecord( fat, 0, fat.length );
      }
   }

   public static void logRead( String name, byte[] data )
   {
   }

   /**
    * Builds the 6-byte key from the first six characters after an optional leading '/',
    * right-aligned with zero padding: "init" gives {0,0,'i','n','i','t'} and "/12.mid" gives
    * "12.mid". Names that agree in those characters map to the same key.
    */
   private static byte[] toFileKey( String input )
   {
      byte[] fileName = new byte[ 6 ];
      byte chars[] = input.getBytes();
      
      int start = 0;
      if( chars[ 0 ] == '/' )
         start += 1;
      
      int nameLen = chars.length;
      if( nameLen > ( start + fileName.length ) )
         nameLen = start + fileName.length;
      
      for( int i = fileName.length - 1; i >= 0 && nameLen > start; i-- )
      {
         nameLen -= 1;
         fileName[ i ] = chars[ nameLen ];
      }
      
      return fileName;
   }
   
   //--------------------------------------------------------------------------
   // File system API
   //--------------------------------------------------------------------------
   
   private static byte[] readAll( InputStream in ) throws IOException
   {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      
      byte[] buf = new byte[ 256 ];
      int len;
            
      while( (len = in.read( buf ))!= -1 )
         data.write( buf , 0 , len );
      
      buf = data.toByteArray();
      data.close();
      
      return buf;
   }
   
   private static int findEntry( byte fileName[] )
   {
      // Walks the entries from the end of the table down to offset 8, so the header is never
      // compared and the newest duplicate wins.
      for( int j = fat.length - 8; j > 0; j -= 8 )
      {
         boolean found = true;
         for( int i = 5; found && i >= 0; i-- )
         {
            if( fat[ j + i ] != fileName[ i ] )
               found = false;
         }
         if( found )
         {
            int record = ( fat[ j + 6 ] & 0xff ) << 8;
            record += fat[ j + 7 ] & 0xff;
            // Packs the entry's table offset above the record id; callers mask with 0xffff to keep
            // the id, e.g. offset 16 and record 3 give 1048579, then 3. A result of 0 means the
            // key was not found.
            return (j << 16) + record;
         }
      }
      
      return 0;
   }
   
   public static byte[] readResource( String name )
   {
      System.gc();
      
      InputStream in = null;
      byte[] data = null;
      
      try
      {
         in = GameMIDlet.instance.getClass().getResourceAsStream( name );
         // A missing resource gives null rather than an exception.
         if( in != null )
            data = readAll( in );
      }
      catch( Exception ex )
      {
         ex.printStackTrace();
      }
      finally
      {
         try
         {
            if( in != null )
               in.close();
         }
         catch( Exception ex ) {}
      }
      
      return data;
   }
   
   public static byte[] loadFile( String fileNameStr ) throws Exception
   {
      byte[] result = null;

      byte fileName[] = toFileKey( fileNameStr );
      int entry = 0;
   
      try
      {
         openStore();
         // Store errors are swallowed, so a failed or missing entry falls back to the bundled
         // resource of the same name.
         entry = findEntry( fileName ) & 0xffff;
         if( entry > 0 )
            result = store.getRecord( entry );
      }
      catch( Exception ex )
      {}
      finally
      {
         closeStore();
      }
   
      // Resource file system
      if( result == null )
         result = readResource( fileNameStr );
      
      if( result != null )
         logRead( "Read " + fileNameStr, result );

      return result;
   }

   public static void saveFile( String fileNameStr, byte data[], 
                                int offset, int length ) throws Exception
   {
      byte newFat[];
      byte fileName[] = toFileKey( fileNameStr );
      int  entry;
   
      try
      {
         openStore();
         entry = findEntry( fileName ) & 0xffff;
         // An existing key is overwritten in place, and errors from setRecord are ignored.
         if( entry > 0 )
         {
            try
            {
               store.setRecord( entry, data, offset, length );
            }
            catch( InvalidRecordIDException ex )
            {}
            catch( RecordStoreNotOpenException ex )
            {}
            catch( RecordStoreException ex )
            {}
         }
         else
         {
            newFat = new byte[ fat.length + 8 ]; // insert last pos
            System.arraycopy( fat, 0, newFat, 0, fat.length );
            System.arraycopy( fileName, 0, newFat, fat.length, 6 );

            // Find next empty entry
            entry = fat[ 6 ] & 0xff;
            entry <<= 8;
            entry += fat[ 7 ] & 0xff;
            // Bytes 6 and 7 of the header hold the first free record id, 0 when the chain is
            // empty. A free record keeps the next free id in its first two bytes, and that id
            // becomes the new head before the record is reused for this file.
            if( entry != 0 )
            {
               byte[] oldRecord = store.getRecord( entry );
               store.setRecord( entry, data, offset, length );
               
               newFat[ 6 ] = oldRecord[ 0 ]; // unlink record
               newFat[ 7 ] = oldRecord[ 1 ];
               
               newFat[ fat.length + 6 ] = (byte) (entry >> 8);
               newFat[ fat.length + 7 ] = (byte) entry;
               
               store.setRecord( 1, newFat, 0, fat.length );
            }
            else
            {
               // With no free record, a new one is added and its id goes into the new entry, high
               // byte first.
               entry = store.addRecord( data, offset, length );

               newFat[ fat.length + 6 ] = (byte) (entry >> 8);
               newFat[ fat.length + 7 ] = (byte) entry;

               store.setRecord( 1, newFat, 0, newFat.length );
            }
         }
      }
      catch( Exception ex )
      {
          // Errors reach the caller after finally has closed the store.
          throw ex;
      }
      finally
      {
         closeStore();
      }
   }

   /**
    * Writes each char as two bytes, low byte first, so 'A' gives 0x41, 0x00; bytesToString
    * reverses this.
    */
   public static byte[] stringToBytes( String s )
   {
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         for( int ix = 0; ix < s.length(); ix++ )
         {
            char ch = s.charAt( ix );
            out.write( ch & 0xff );
            out.write( ch >> 8 );
         }
         return out.toByteArray();
      }
      catch( Exception ex )
      {
         return new byte[ 0 ];
      }
   }
   
   public static String bytesToString( byte[] b )
   {
      StringBuffer ret = new StringBuffer();
      for( int ix = 0; ix < b.length; ix += 2 )
      {
         int ch = ( b[ ix + 1 ] & 0xff ) << 8;
         ch += b[ ix ] & 0xff;
         ret.append( (char) ch );
      }
      return ret.toString();
   }
   
   //--------------------------------------------------------------------------
   // Game data loading
   //--------------------------------------------------------------------------   

   public static void loadSettings()
   {
      byte[] data = null;
      try
      {
         data = loadFile( "init" );
      }
      catch( Exception ex )
      {}

      // The record must be exactly 182 bytes: flags, difficulty, 50 chars at bytes 2 to 101 and 10
      // scores at bytes 102 to 181. Any other size leaves the current settings as they are.
      if( data == null || data.length != ( 2 + 50 * 2 + 10 * 8 ) )
         return;
      byte flags = data[ 0 ];
      GameView.soundOn = (flags & 1) != 0;
      GameView.showLabels = (flags & 2) != 0;
      GameView.difficulty = data[ 1 ];

      StringBuffer label = new StringBuffer();
      for( int i = 0; i < 50; i++ )
      {
         label.append( (char) ( ( ( data[ 3 + i * 2 ] & 0xff) << 8 ) + ( ( data[ 2 + i * 2 ] & 0xff ) ) ) );
      }
      GameView.labelText = label.toString();

      for( int i = 0; i < 10; i++ )
      {
         long score = 0;
         // Scores are little-endian: j runs from the high byte down, so byte 102 + 8i is the
         // lowest, and 300 is stored as 0x2C, 0x01 and six zeros.
         for( int j = 7; j >= 0; j-- )
         {
            score = (score << 8) + (data[ 102 + i * 8 + j ] & 0xff);
         }
         GameView.highScores[ i ] = score;
      }
   }
   
   public static void saveSettings()
   {
      byte[] data = new byte[ 2 + 50 * 2 + 10 * 8 ];
      int ix = 0;
      data[ ix++ ] = (byte)( ( GameView.soundOn ? 1 : 0 ) | ( GameView.showLabels ? 2 : 0 ) );
      data[ ix++ ] = GameView.difficulty;
      for( int i = 0; i < 50; i++ )
      {
         // labelText must hold at least 50 chars, or charAt throws before anything is saved;
         // characters past 50 are not kept.
         char c = GameView.labelText.charAt( i );
         data[ ix++ ] = (byte) c;
         data[ ix++ ] = (byte) (c >> 8);
      }
      for( int i = 0; i < 10; i++ )
      {
         long score = GameView.highScores[ i ];
         for( int j = 0; j < 8; j++ )
         {
            data[ ix++ ] = (byte)(score & 0xff);
            score >>= 8;
         }
      }
      try
      {
         saveFile( "init", data, 0, data.length );
      }
      catch( Exception ex )
      {}
   }
   
   //--------------------------------------------------------------------------
   // Player
   //--------------------------------------------------------------------------
   
   /**
    * Frees the player once loading is over, before the title music starts.
    */
   public void release()
   {
      stopPlayer();
   }

   /**
    * Tracks 3 and 5 restart at end of media and are exempt from the 500 ms check in play().
    */
   public static boolean isLoopTrack( int track )
   {
   	return(
   		track == 3 ||
   		track == 5
   	);
   }

   public void play( int track )
   {
      try
      {
         // While a track is set, a non-loop request within 500 ms of the last one is dropped; e.g.
         // a request at 1300 after one at 1000 is ignored unless it is track 3 or 5.
         if( this.track != -1 &&
             ! isLoopTrack( track ) &&
             ( System.currentTimeMillis() - lastPlayTime ) < 500 )
         {
            return;
         }
         
         synchronized( lock )
         {
         	 // A newer request overwrites pending before run() takes it, so only the latest one is
         	 // started.
         	 pending = track;
         	 this.track      = track;
         	 lastPlayTime = System.currentTimeMillis();
         	 lock.notifyAll();
         }
      }
      catch( Throwable t )
      {
         t.printStackTrace();
      }
   }
   
   public void playerUpdate( Player player, String event, Object arg )
   {
      if(PlayerListener.END_OF_MEDIA.equals ( event ) )
      {
         if( track == -1 )
            return;

         // Loop track
         if( isLoopTrack( track ) )
         {
            try
            {
                player.stop();
                player.start();
            }
            catch( MediaException ex ) {}
         }
         else
         {
            // Stop track
            stopPlayer();
         }
      }
   }

   public void stopPlayer()
   {
      if( player != null )
      {
         player.close();
         
         // Polls every 20 ms until the player reports CLOSED, and only then drops the reference.
         while( player.getState() != Player.CLOSED )
         {
            try
            {
               Thread.sleep( 20 );
            }
            catch( InterruptedException ex )
            {}
         }
         
      }
      player = null;
      // With track reset, playerUpdate ignores later events and play() skips its 500 ms check.
      track  = -1;
   }
   
   public void run()
   {

      for( ;; )
      {
         synchronized( lock )
         {
        	 // Everything below holds lock, so a play() call from another thread waits until the
        	 // new track has been prepared and started.
        	 while( pending == -1 )
        	 {
        		 try {
					lock.wait();
        		 } catch (InterruptedException e) {
        		 }
        	 }
        	 
        	 int track = pending;
        	 pending = -1;

        	 // play() stores lastPlayTime with the request, so this gap shows how long the
        	 // request waited. Writing it here also restarts the 500 ms window in play().
        	 long last = lastPlayTime;
        	 lastPlayTime = System.currentTimeMillis();
         
	         // Only start the track when the request was just made
	         if( ( lastPlayTime - last ) < 100 )
	         {
	            // A request taken up 100 ms or more after it was made is dropped; otherwise the
	            // old player is closed before the new one is built.
	            stopPlayer();
	            this.track = track;
	            prepareTrack( this.track );
	
	            try
	            {
	               // prepareTrack leaves player null when the track cannot be read or created.
	               if( player != null )
	                  player.start();
	            }
	            catch( MediaException ex )
	            {}
	         }
         }
      }
      
   }
   
   private void prepareTrack( int track )
   {
      try
      {
         // Track 3 reads /3.mid, for example; the whole file is read into memory before the Player
         // is created.
         byte[] data = readResource( "/" + track + ".mid" );
         
         player = Manager.createPlayer( new ByteArrayInputStream( data ), "audio/midi" );
         player.realize();
         player.prefetch();
         player.addPlayerListener( this );
      }
      catch( Throwable ex )
      {}
   }
   
}
