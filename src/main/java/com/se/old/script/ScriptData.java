/*
 * Holds one compiled script loaded from classpath resources: its event names from a .stn file, its
 * bytecode and per-event tables from a .sct file, and either a string array or TextRenderer short
 * tables for its text. The constructor loads these in that order. The engine finds an event index
 * by name, starts the event at codeOffsets[index], and then reads bytes and big-endian ints from
 * code at its own program counter. When a script slot is released, clear() drops the loaded data.
 */
package com.se.old.script;

import com.se.base.TextRenderer;
import com.se.game.MathUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ScriptData {
  
   /**
    * Script-wide variables shared by every event of this script; the length is the first byte of
    * the .sct resource.
    */
   int[] variables;
   /**
    * Entry offset into code for each event index; queueEvent starts an event's program counter
    * here.
    */
   int[] codeOffsets;
   /**
    * Event names from the .stn resource; a name's position is the event index used with
    * codeOffsets and operands.
    */
   String[] names;
   String name;
   byte[] code;
   String[] strings;
   short[][] shortTables;
   int[] intTable;
   /**
    * Per-event byte that the engine copies into its aux slot when the event is queued.
    */
   byte[] operands;
   
   /**
    * Linear search that returns the first matching index, or -1 when the name is absent; the
    * argument must not be null because equals is called on it.
    */
   protected final int indexOfName( String name ) {

      for ( int i = 0; i < this.names.length; ++i ) {
         if ( name.equals( this.names[ i ] ) ) {
            return i;
         }
      }

      return -1;
   }


     protected final byte readByte( int offset ) {

         return this.code[ offset ];
   }

  
  // big-endian int from the bytecode
  protected final int readInt( int offset ) {

      // Masking each byte with 255 stops sign extension, so bytes 00 00 01 02 give 258 and FF FF
      // FF FF gives -1.
      return ( this.code[ offset ] & 255 ) << 24 | ( this.code[ offset + 1 ] & 255 ) << 16 | ( this.code[ offset + 2] & 255 ) << 8 | this.code[ offset + 3] & 255;
   }

  
   /**
    * Releases the references so the loaded arrays can be collected; releaseSlot calls this before
    * emptying the slot, and the object is not usable afterwards.
    */
   protected final void clear() {

      if ( this.variables != null ) {
          this.variables = null;
      }
 
      if ( this.codeOffsets != null ) {
          this.codeOffsets = null;
      }

      int i;
      if ( this.names != null ) {
         for ( i = 0; i < this.names.length; i++ ) {
            if ( this.names[ i ] != null ) {
                this.names[ i ] = null;
            }
         }
          this.names = null;
      }

      if ( this.name != null ) {
          this.name = null;
      }

      if ( this.code != null ) {
          this.code = null;
      }

      if ( this.strings != null ) {
         for ( i = 0; i < this.strings.length; ++i ) {
            if ( this.strings[ i ] != null ) {
                this.strings[ i ] = null;
            }
         }

          this.strings = null;
      }

      if ( this.intTable != null ) {
          this.intTable = null;
      }

      if ( this.operands != null ) {
          this.operands = null;
      }
   }
   
    private void loadNames( String path ) throws IOException {

        this.names = MathUtil.readStrings( this.names, path, true );
   }
           
  /**
   * The stream has no markers, so the reads must follow this layout exactly: one byte for the
   * variable count, an int event count, that many offsets, that many operand ints, an int table
   * length and its values, then the code length and the code bytes.
   */
  private void loadBytecode( String path ) throws IOException {

        InputStream s = this.getClass().getResourceAsStream( path );
        DataInputStream  input = new DataInputStream( s );
        this.variables = new int[ input.readByte() ];        
        int count = input.readInt();
        this.codeOffsets = new int[ count ];

        int i;
        for ( i = 0; i < count; i++) {
            this.codeOffsets[ i ] = input.readInt();
        }

        this.operands = new byte[ count ];
        this.operands[ 0 ] = 0;

        // The operand values are stored shifted by one: the value read for event i lands at index
        // i+1, index 0 stays 0, and the last value read is consumed and dropped.
        for ( i = 0; i < count; i++ ) {
            if ( i != count - 1 ) {
                this.operands[ i + 1 ] = (byte) input.readInt();
            } else {
                input.readInt();
            }
        }

        int intCount = input.readInt();
        this.intTable = new int[ intCount ];
        for ( i = 0; i < intCount; i++ ) {
            this.intTable[ i ] = input.readInt();
        }

        int codeLength = input.readInt();
        this.code = new byte[ codeLength ];
        input.read( this.code, 0, codeLength );

        s.close();
   }
   
    /**
     * plainStrings selects which text form is loaded from name plus stringSuffix: a string array
     * or short tables. Only one of strings and shortTables is set.
     */
    protected ScriptData( String name, boolean plainStrings ) throws IOException {
      
        this.name = name;
        loadNames( ScriptEngine.resourcePath + name + ".stn" );
        loadBytecode( ScriptEngine.resourcePath + name + ".sct" );
                
        if ( plainStrings ) {
            this.strings = MathUtil.readStrings( this.strings, ScriptEngine.resourcePath + name + ScriptEngine.stringSuffix, true );
        } else {
            this.shortTables = TextRenderer.loadTextTable( ScriptEngine.resourcePath + name + ScriptEngine.stringSuffix );
        }
   }
    
}
