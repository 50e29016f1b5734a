/*
 * Runs script events as cooperative tasks held in fixed-size parallel arrays and hands script
 * commands to a ScriptCommands host. runScriptByName queues an event, and run() interprets each
 * runnable event until it ends, yields, calls another event or issues a host command. A host
 * command is parked in a pending slot. tick() passes it to the host, polls it until it completes,
 * and then makes the event runnable again. With asyncMode false, a background thread runs run()
 * and waits on the monitor while nothing is active; otherwise tick() calls run() inline.
 * activeCount and currentSlot are shared across these paths, and currentSlot tells host callbacks
 * which pending slot's arguments to read.
 */
package com.se.old.script;

import java.io.IOException;

import unnamed.ScriptCommands;

public final class ScriptEngine implements Runnable {
    
    /**
     * Number of script slots; loadScript fills the first empty one.
     */
    int slotCount;
    ScriptData[] scripts;
    /**
     * Capacity of the event tables; the constructor replaces this default.
     */
    int maxEvents = 255;
    // 0 = free, 1 = runnable, 2 = waiting
    int[] eventState;
    /**
     * Index of the event within its script, as found by indexOfName or taken from a call
     * instruction.
     */
    int[] eventIndex;
    /**
     * Program counter into the owning script's code; readByte and readInt advance it.
     */
    int[] eventPc;
    // 300 marks an event started by name; otherwise the index of the calling event to resume
    int[] eventKind;
    /**
     * Script slot that owns the event, stored as a byte.
     */
    byte[] eventScript;
    /**
     * Local variables, 30 per event: event e uses entries e*30 through e*30+29.
     */
    int[] eventVars;
    /**
     * Copy of the script's operands entry for the event; sub-opcode 20 increments it.
     */
    byte[] eventAux;
    /**
     * Scratch arguments that readArgs fills for the instruction being decoded; holds 25 entries.
     */
    int[] callArgs;
    int callArgCount;
    int maxPending = 255;
    /**
     * Values used: 0 free, 1 command waiting to start on the next tick, 4 command started and
     * being polled.
     */
    int[] pendingState;
    int[] pendingOp;
    int[] pendingEvent;
    int[] pendingArgCount;
    int[][] pendingArgs;
    ScriptCommands host;
    /**
     * When true, no thread is started and tick() drives run(); when false, the constructor starts
     * a thread that runs run().
     */
    boolean async = true;
    protected static String resourcePath = "/script/";
    protected static String stringSuffix = ".str";
    Thread thread;
    boolean running = false;
    public static boolean paused = false;
    /**
     * Goes up when an event is queued or resumed and down when it waits or is freed. run() sleeps
     * or returns at zero. Each engine keeps its own count.
     */
    int activeCount = 0;
    /**
     * Pending slot whose arguments the host reads through getPendingArg and getShortTable, and
     * whose event finishCurrent ends.
     */
    int currentSlot;
    
    /**
     * These fields are static, so the change applies to later loads in every engine, not to
     * scripts already loaded.
     */
    public static void setResourcePaths( String resPath, String strSuffix ) {
        
        resourcePath = null;    
        stringSuffix = null;   
        
        resourcePath        = resPath;
        stringSuffix        = strSuffix;
    }
    
    
    /**
     * Arrays are sized from eventCount and pendingCount, and each argument list holds 25 ints. In
     * thread mode the thread starts at once and waits, because no event is active yet.
     */
    public ScriptEngine( ScriptCommands host, boolean asyncMode, int scriptCount, int eventCount, int pendingCount ) {
        
        this.slotCount = scriptCount;
        this.scripts = new ScriptData[ this.slotCount ];

        this.maxEvents = eventCount;
        this.maxPending = pendingCount;
        this.eventState = new int[ this.maxEvents ];
        this.eventIndex = new int[ this.maxEvents ];
        this.eventPc = new int[ this.maxEvents ];
        this.eventKind = new int[ this.maxEvents ];
        this.eventVars = new int[ this.maxEvents * 30 ];
        this.eventScript = new byte[ this.maxEvents ];
        this.eventAux = new byte[ this.maxEvents ];
        this.callArgs =new int[ 25 ];
        this.pendingState = new int[ this.maxPending ];
        this.pendingOp = new int[ this.maxPending ];
        this.pendingEvent = new int[ this.maxPending ];
        this.pendingArgCount = new int[ this.maxPending ];
        this.pendingArgs = new int[ this.maxPending ][ 25 ];
        this.host = host;
        this.async = asyncMode;
        this.running = true;

        if ( !this.async ) {

            this.activeCount = 0;
            this.thread = new Thread( this );
            this.thread.start();
        }
    }
    
      /**
       * Returns at the first slot that is either empty, where the script is loaded, or already
       * holds a script of the same name; if the slots are full with other names, nothing is
       * loaded.
       */
      public final void loadScript( String name, boolean plainStrings ) throws IOException {

        for ( int i = 0; i < this.slotCount; i++ ) {
            
            if ( this.scripts[ i ] == null ) {
                
                this.scripts[ i ] = new ScriptData( name, plainStrings );
                return;
            }

            if ( this.scripts[ i ].name.equals( name ) ) {
                return;
            }
        }
    }
    
      
    /**
     * Only finishCurrent calls this; the slot becomes null, which resumePending checks.
     */
    private void releaseSlot( int scriptIdx ) {

        this.scripts[ scriptIdx ].clear();
        this.scripts[ scriptIdx ] = null;
    }
    
    /**
     * Ends the engine: tick() does nothing more, and the thread leaves run() at its next wait.
     */
    public final void stop() {

        this.running = false;
        if ( this.thread != null ) {
            this.thread.interrupt();
        }
    }

    /**
     * Has an effect only in thread mode, where run() may be waiting on this monitor.
     */
    private synchronized void wakeThread() {

        if ( !this.async ) {
            notify();
        }
    }

    
    /**
     * Takes the first free event slot, and drops the request if none is free. Kind 300 is a
     * top-level start: with immediate set, it runs at once on the caller's thread through
     * execute(i, true) and the slot is then marked free; otherwise the thread is woken. Any other
     * kind is the index of a waiting caller; no wake is done because the call instruction already
     * runs inside run().
     */
    private synchronized void queueEvent( int scriptIdx, int eventIdx, int kind, boolean immediate ) {

        for ( int i = 0; i < this.maxEvents; i++ ) {
            if ( this.eventState[ i ] == 0 ) {

                this.eventIndex[ i ] = eventIdx;
                this.eventPc[ i ] = this.scripts[ scriptIdx ].codeOffsets[ eventIdx ];
                this.eventState[ i ] = 1;
                this.eventScript[ i ] = ( byte ) scriptIdx;
                this.eventAux[ i ] = this.scripts[ scriptIdx ].operands[ eventIdx ];
                this.activeCount++;
                this.eventKind[ i ] = kind;

                if ( kind == 300 ) {
                    if ( immediate ) {
                        execute( i, true );
                        this.eventState[ i ] = 0;
                    } else {
                        wakeThread();
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Searches the slots in order and queues the first event with that name for the run loop; an
     * unknown name does nothing.
     */
    public final void runScriptByName( String name ) {

        int eventIdx = -1;
        int scriptIdx = -1;

        for ( int i = 0; i < this.slotCount; i++ ) {
            
            if ( this.scripts[ i ] != null && ( eventIdx = this.scripts[ i ].indexOfName( name ) ) != -1 ) {
                
                scriptIdx = i;
                break;
            }
        }

        if ( eventIdx != -1 && scriptIdx != -1 ) {
            queueEvent( scriptIdx, eventIdx, 300, false );
        }
    }
    
    /**
     * An out-of-range idx prints the exception and returns 0.
     */
    public final int getPendingArg( int idx ) {

        int result = 0;
        try {
            result = this.pendingArgs[ this.currentSlot ][ idx ];
        } catch ( Exception ex ) {
            ex.printStackTrace();
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Uses the argument as an index into the short tables of the script that owns the pending
     * command's event; for a script loaded with plainStrings, shortTables is null.
     */
    public final short[] getShortTable( int idx ) {

        int val = getPendingArg( idx );
        byte scriptIdx = this.eventScript[ this.pendingEvent[ this.currentSlot ] ];

        return this.scripts[ scriptIdx ].shortTables[ val ];
    }
    
    /**
     * Decodes one instruction per loop pass from the event's program counter until the event ends,
     * yields, waits or throws; an exception is printed and leaves the event in its current state.
     * With fromQueue true, host commands run inline through callHost; with false, they are parked
     * for tick().
     */
    private void execute( int eventIdx, boolean fromQueue ) {

        try {
            while ( true ) {
                byte opcode;
                // Opcode -1 (byte 255) ends the event, 5 introduces a sub-opcode and 4 is a host
                // command; any other opcode is consumed as a single byte and skipped.
                if ( ( opcode = readByte( eventIdx ) ) != -1 ) {
                    if ( opcode == 5 ) {
                        byte subOpcode;
                        if ( ( subOpcode = readByte( eventIdx ) ) == 21 ) {
                            // Sub-opcode 21 yields: the event stays in state 1 with pc past the
                            // instruction, so run() continues it on a later pass after the other
                            // events.
                            return;
                        }
                        if ( subOpcode == 20 ) {

                            this.eventAux[ eventIdx ] += 1;
                        } else if ( subOpcode == 19 ) {
                            // Absolute jump to the int target that follows.
                            this.eventPc[ eventIdx ] = readInt( eventIdx );
                        } else if ( subOpcode == 11 ) {
                            
                            // Assignment: type 1 writes a script variable and type 2 an event
                            // local, with the value taken from readOperand.
                            byte varType = readByte( eventIdx );
                            byte varIdx = readByte( eventIdx );

                            if ( varType == 1 ) {
                                this.scripts[ this.eventScript[ eventIdx ] ].variables[ varIdx ] = readOperand( eventIdx );
                            } else if ( varType == 2 ) {
                                this.eventVars[ varIdx + eventIdx * 30 ] = readOperand( eventIdx );
                            }
                        } else if ( subOpcode == 18 ) {
                            
                            byte varType = readByte( eventIdx );
                            byte varIdx = readByte( eventIdx );
                            byte auxType = readByte( eventIdx );
                            // The leading byte from readArgs is the query id passed to
                            // commandEvalOrGet; unlike opcode 4, it is not shifted into 0..255.
                            int val = readArgs( eventIdx );
                            int prevSlot = this.currentSlot;
                            // Borrows a free pending slot only to hold the arguments, so the host
                            // can read them with getPendingArg during commandEvalOrGet. The slot's
                            // state is not set, so it stays free. If no slot is free, currentSlot
                            // keeps its previous value.
                            for ( int i = 0; i < this.maxPending; i++ ) {
                                if ( this.pendingState[ i ] == 0 ) {
                                    for ( int j = 0; j < this.callArgCount; j++ ) {
                                        this.pendingArgs[ i ][ j ] = this.callArgs[ j ];
                                    }
                                    this.currentSlot = i;
                                    break;
                                }
                            }

                            if ( varType == 1) {
                                this.scripts[ this.eventScript[ eventIdx ] ].variables[ varIdx ] = this.host.commandEvalOrGet( val );
                            } else if ( varType == 2 ) {
                                this.eventVars[ varIdx + eventIdx * 30 ] = this.host.commandEvalOrGet( val );
                            }
                            this.currentSlot = prevSlot;
                        } else if ( subOpcode == 5 ) {
                           
                            // Conditional branch: a true condition skips the 4-byte target and
                            // falls through, and a false one jumps. For example, op 13 with
                            // operands 3 and 5 is true, so execution continues after the target.
                            if ( evalCondition( eventIdx ) ) {
                                readInt( eventIdx );
                            } else {
                                this.eventPc[ eventIdx ] = readInt( eventIdx );
                            }
                        } else if ( subOpcode == 6 ) {
                            // Sub-opcodes 6, 8 and 9 jump unconditionally.
                            this.eventPc[ eventIdx ] = readInt( eventIdx );
                        } else if ( subOpcode == 7 ) {
                           
                            if ( evalCondition( eventIdx ) ) {
                                readInt( eventIdx );
                            } else {
                                this.eventPc[ eventIdx ] = readInt( eventIdx );
                            }
                        } else if ( subOpcode == 8 ) {
                            this.eventPc[ eventIdx ] = readInt( eventIdx );
                        } else if ( subOpcode == 9 ) {
                            this.eventPc[ eventIdx ] = readInt( eventIdx );
                        } else if ( subOpcode == 10 ) {
                           
                            // call into another event; this one waits until the callee finishes
                            byte callIdx = readByte( eventIdx );
                            // The caller's index is passed as the callee's kind, and when the
                            // callee reaches opcode -1 it sets eventState[kind] back to 1; for
                            // example, event 3 calling index 7 queues a slot with kind 3.
                            this.eventState[ eventIdx ] = 2;
                            this.activeCount--;
                            queueEvent( this.eventScript[ eventIdx ], callIdx, eventIdx, false );
                            return;
                        }
                    } else if ( opcode == 4 ) {
                        
                        int cmdId = readArgs( eventIdx );
                        if ( cmdId < 0 ) {
                            // Maps the signed byte back to 0..255, so -56 becomes 200.
                            cmdId += 256;
                        }

                        // In the run loop, the command is parked and the event waits until tick()
                        // receives completion from the host.
                        if ( !fromQueue ) {
                            savePending( eventIdx, cmdId );
                            return;
                        }

                        callHost( eventIdx, cmdId );
                        // paused is static, so it is shared by every engine; when set, the
                        // immediate run stops after this command, and callHost has already left
                        // the event in state 1.
                        if ( this.paused ) {
                            return;
                        }
                    }
                } else {

                    // An event started by name has no caller; a called event makes its caller
                    // runnable and counts it active again before freeing its own slot.
                    if ( this.eventKind[ eventIdx ] != 300 ) {
                        this.eventState[ this.eventKind[ eventIdx ] ] = 1;
                        this.activeCount++;
                    }

                    freeEvent( eventIdx );
                    return;
                }
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each pass executes every runnable event once, in index order. While it runs it holds the
     * monitor, so other threads calling queueEvent, resumePending, finishCurrent or wakeThread
     * block until wait() releases it. When nothing is active, async mode returns to tick(), and
     * thread mode waits for wakeThread or for the interrupt from stop().
     */
    public final synchronized void run() {

        try {
            while ( this.running ) {

                for ( int i = 0; i < this.maxEvents; i++ ) {
                    if ( this.eventState[ i ] != 0 ) {
                        if ( this.eventState[ i ] != 2 ) {
                            if ( this.eventState[ i ] == 1 ) {
                                execute( i, false );
                            }
                        }
                    }
                }

                if ( this.activeCount == 0 ) {
                    if ( this.async ) {
                        return;
                    }

                    try {
                        if ( !this.running ) {
                            return;
                        }
                        wait();
                    } catch ( InterruptedException e ) {
                 
                    }
                }
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    private void freeEvent( int idx ) {
       
        this.eventState[ idx ] = 0;
        this.activeCount--;
    }
    
    /**
     * Types: 1 is a script variable by byte index, 2 an event local and 6 an inline int; any other
     * type yields 0 and reads no further bytes.
     */
    private int readOperand( int eventIdx ) {

        int result = 0;
        byte operandType = readByte( eventIdx );
        if ( operandType == 1 ) {
            byte varIdx = readByte( eventIdx );
            result = this.scripts[ this.eventScript[ eventIdx ] ].variables[ varIdx ];
        } else if ( operandType == 2 ) {
            byte varIdx = readByte( eventIdx );
            result = this.eventVars[ varIdx + 30 * eventIdx ];
        } else if ( operandType == 6 ) {
            result = readInt( eventIdx );
        }

        return result;
    }
    
    /**
     * Reads the comparison op and then two operands; ops 12 to 17 are >, <, >=, <=, == and !=, and
     * any other op gives false after both operands have been consumed.
     */
    private boolean evalCondition( int eventIdx ) {

        
        boolean result = false;
        byte op = readByte( eventIdx );

        int val1 = readOperand( eventIdx );
        int val2 = readOperand( eventIdx );

        switch ( op ) {
            case 12:
                result = val1 > val2 ? true : false;
                break;
            case 13:
                result = val1 < val2 ? true : false;
                break;
            case 14:
                result = val1 >= val2 ? true : false;
                break;
            case 15:
                result = val1 <= val2 ? true : false;
                break;
            case 16:
                result = val1 == val2 ? true : false;
                break;
            case 17:
                result = val1 != val2 ? true : false;
                break;
        }

        return result;
    }
    
    /**
     * Returns the leading byte and fills callArgs. The following int is a byte length, so 8 gives
     * two arguments; more than 25 arguments throws inside execute.
     */
    private int readArgs( int eventIdx ) {

        byte firstByte = readByte( eventIdx );

        this.callArgCount = readInt( eventIdx ) / 4;
        for ( int i = 0; i < this.callArgCount; i++ ) {
            this.callArgs[ i ] = readInt( eventIdx );
        }

        return firstByte;
    }
    
    /**
     * Reads from the event's own script at its pc and advances pc, so the order of decoding calls
     * must match the bytecode layout.
     */
    private int readInt( int eventIdx ) {

        int val = this.scripts[ this.eventScript[ eventIdx ] ].readInt( this.eventPc[ eventIdx ] );
        this.eventPc[ eventIdx ] += 4;

        return val;
    }
    
    private byte readByte( int eventIdx ) {

        byte val = this.scripts[ this.eventScript[ eventIdx ] ].readByte( this.eventPc[ eventIdx ] );
        this.eventPc[ eventIdx ]++;

        return val;
    }
    
    /**
     * If no pending slot is free, nothing is recorded, and the event stays runnable with its pc
     * already past the command.
     */
    private void savePending( int eventIdx, int cmdId ) {

        for ( int i = 0; i < this.maxPending; i++ ) {
            if ( this.pendingState[ i ] == 0 ) {

                this.eventState[ eventIdx ] = 2;
                this.activeCount--;
                this.pendingEvent[ i ] = eventIdx;
                this.pendingOp[ i ] = cmdId;
                this.pendingArgCount[ i ] = this.callArgCount;
                for ( int j = 0; j < this.callArgCount; j++ ) {
                    this.pendingArgs[ i ][ j ] = this.callArgs[ j ];
                }

                this.pendingState[ i ] = 1;
                return;
            }
        }
    }
    
    /**
     * Host callback during a command: frees the pending command's event and unloads its entire
     * script slot. resumePending later finds that script null and leaves the event free instead of
     * runnable.
     */
    public final synchronized void finishCurrent() {

        int eventIdx = this.pendingEvent[ this.currentSlot ];
        releaseSlot( this.eventScript[ eventIdx ] );
        freeEvent( eventIdx );
    }
    
    /**
     * Frees the pending slot, marks its event runnable and wakes the thread.
     */
    private synchronized void resumePending( int slot ) {

        int eventIdx = this.pendingEvent[ slot ];
        this.pendingState[ slot ] = 0;

        if ( this.scripts[ this.eventScript[ eventIdx ] ] == null ) {
            this.eventState[ eventIdx ] = 0;
        } else {
            this.eventState[ eventIdx ] = 1;
        }

        this.activeCount++;
        wakeThread();
    }
    
    public final void tick() {

        if ( !this.running ) {
            return;
        }

        // In async mode the interpreter runs inline here, before the pending commands are handled.
        if ( this.async && this.activeCount > 0 ) {
            run();
        }

        for ( int i = 0; i < this.maxPending; i++ ) {
            if ( this.pendingState[ i ] != 0 ) {
                if ( this.pendingState[ i ] != 2 ) {

                    // Set before the host calls, so getPendingArg, getShortTable and finishCurrent
                    // act on this slot.
                    this.currentSlot = i;
                    int cmdId = this.pendingOp[ i ]; 

                    if ( cmdId < 0 ) {
                        cmdId += 256;
                    }

                    if ( this.pendingState[ i ] == 1 ) {
                        // A command that does not complete at once moves to state 4 and is polled
                        // with requireCommand() every tick until it returns true.
                        if ( this.host.executeCommand( cmdId ) ) {
                            resumePending( i );
                        } else {
                            this.pendingState[ i ] = 4;
                        }
                    } else if ( this.pendingState[ i ] == 4 ) { 

                        if ( this.host.requireCommand( cmdId ) ) {
                            resumePending( i );
                        }
                    }
                }
            }
        }
    }
    
      /**
       * Immediate-mode command: the pending slot is filled but its state stays 0, so tick() skips
       * it and the slot can be reused right after. The event is marked waiting during the call and
       * runnable afterwards. If no slot is free, the command is not run.
       */
      private void callHost( int eventIdx, int cmdId ) {

        for ( int i = 0; i < this.maxPending; i++ ) {
            if ( this.pendingState[ i ] == 0 ) {

                this.eventState[ eventIdx ] = 2;
                this.pendingEvent[ i ] = eventIdx;
                this.pendingOp[ i ] = cmdId;
                this.pendingArgCount[ i ] = this.callArgCount;

                for ( int j = 0; j < this.callArgCount; j++ ) {
                    this.pendingArgs[ i ][ j ] = this.callArgs[ j ];
                }

                int prevSlot = this.currentSlot;
                this.currentSlot = i;

                // When executeCommand() reports not done, requireCommand() is called once and its
                // result is ignored.
                if ( !this.host.executeCommand( cmdId ) ) {
                    this.host.requireCommand( cmdId );
                }
                this.eventState[ eventIdx ] = 1;
                this.currentSlot = prevSlot;

                return;
            }
        }
    }

}
