/*
 * Keeps the set of breakpoint line numbers for each source file and mirrors them into the debugger
 * as source breakpoints at every address the object dump maps that line to. Adding and removing go
 * to the debugger first and change the local map only when that step reports success; with no
 * debugger in session that step reports success, so only the map changes. hideBreakpoint and
 * showBreakpoint change only the map, for the line found at an exact address. onLoad first drops
 * lines that have no address mapping, then sets the remaining ones in the debugger.
 */
package monitor.architecture.generic.debugger.breakpoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import monitor.Util;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.globals.Globals;
import monitor.misc.FileLineNumPair;
import monitor.ui.view.variable.VariableView;
import monitor.ui.windows.VariableWindow;

public class SourceLevelBreakpointManager {

  /**
   * toggleBreakpoint and isBreakSet standardize paths before using this map, while the other
   * public methods use the path as passed, so lookups match only when callers pass the same form.
   */
  private final Map<String, Set<Integer>> breakpoints = new HashMap<>();

  public boolean addBreakpoint(String s_filepath, int line){
    if(s_filepath != null){
      // The debugger comes first, so the map records a line only if the debugger accepted it or no
      // session is running.
      boolean added = addDebuggerBreakpoint(s_filepath, line);
      if(added){
        added = addSourceBreakpoint(s_filepath, line);
      }
      return added;
    }
    return false;
  }

  private boolean addSourceBreakpoint(String s_filepath, int line){
    if(s_filepath != null){
      Set<Integer> linebreaks = breakpoints.get(s_filepath);
      if(linebreaks == null){
        linebreaks = new HashSet<>();
        breakpoints.put(s_filepath, linebreaks);
      }
      // Returns false for a line already present, so adding a duplicate reports false even though
      // the debugger step has run.
      return linebreaks.add(line);
    }
    return false;
  }

  private boolean addDebuggerBreakpoint(String s_filepath, int line){
    Debugger d = Globals.gDebuggingSessionManager.getDebugger();
    if(d != null && d.isInSession()){
      // One source line may map to several addresses; each address gets its own source breakpoint.
      ArrayList<Long> addresses = d.getSourceCode().getObjectDump().addrFromFileAndLineNumber(s_filepath, line);
      Breakpoints breakpoints = d.getBreakpoints();
      // Unable to set a breakpoint, comment or something else without a fully compiled address
      if (addresses != null && !addresses.isEmpty()) {

        // An exception is printed and ends the loop early, and the method returns false.
        try {
          for(Long addr : addresses) {
            BigInteger bigAddress = BigInteger.valueOf(addr);
            // Each breakpoint change waits until the variable view has finished loading.
            waitForVariablesToLoadIntoView();
            // An instruction breakpoint at the same address is replaced
            // by the source breakpoint.
            Breakpoint asmBP = breakpoints.getBreakpoint(BreakpointTypes.TYPE_INSTRUCTION_BREAKPOINT, bigAddress);
            if (asmBP != null) {
              breakpoints.removeBreakpoint(asmBP);
            }
            breakpoints.addBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, bigAddress);
          }
        } catch(DebuggerException ex) {
          ex.printStackTrace();
          return false;
        } catch (BreakpointAddressException ex) {
          ex.printStackTrace();
          return false;
        }

        return true;
      }
      return false;
    }
    // With no debugger in session this returns true, so the line is kept in the map and set later
    // by addSourceBreakpointsToDebugger.
    return true;
  }

  public boolean removeBreakpoint(String s_filepath, int line){
    if(s_filepath != null){
      boolean removed = removeDebuggerBreakpoint(s_filepath, line);
      if(removed){
        // The map removal's result is ignored; the caller gets only the debugger step's result.
        removeSourceBreakpoint(s_filepath, line);                
      }
      return removed;
    }
    return false;
  }

  private boolean removeSourceBreakpoint(String s_filepath, int line){
    Set<Integer> linebreaks = breakpoints.get(s_filepath);
    return linebreaks != null ? linebreaks.remove(line) : false;
  }

  private boolean removeDebuggerBreakpoint(String s_filepath, int line){
    Debugger d = Globals.gDebuggingSessionManager.getDebugger();
    if(d != null && d.isInSession()){
      ArrayList<Long> addresses = d.getSourceCode().getObjectDump().addrFromFileAndLineNumber(s_filepath, line);
      // This becomes false if any address lacks a source breakpoint or fails to be removed, but
      // the remaining addresses are still processed.
      boolean success = true;
      // Unable to remove a breakpoint, comment or something else without a fully compiled address
      if (addresses != null && !addresses.isEmpty()) {
        for(Long addr : addresses) {
          BigInteger bigAddress = BigInteger.valueOf(addr);
          Breakpoint breakpoint = d.getBreakpoints().getBreakpoint(BreakpointTypes.TYPE_SOURCE_BREAKPOINT, bigAddress);
          if(breakpoint != null){
            waitForVariablesToLoadIntoView();
            try {
              d.getBreakpoints().removeBreakpoint(breakpoint);
            } catch(DebuggerException ex) {
              ex.printStackTrace();
              success = false;
            }
            
          } else{
            success = false;
          }
        }
        return success;
      }
      // A line with no address still returns true, so its map entry can be removed.
      return true;
    }
    return true;
  }

  public boolean removeBreakpoint(BigInteger address){
    FileLineNumPair pair = getFileAndLineExact(address);
    if(pair != null){
      return removeBreakpoint(pair.s_filepath, pair.line_num);
    }
    return false;
  }

  public boolean hideBreakpoint(BigInteger address){
    FileLineNumPair pair = getFileAndLineExact(address);
    if(pair != null){
      // Only the map entry goes; any debugger breakpoint at that address stays.
      return removeSourceBreakpoint(pair.s_filepath, pair.line_num);
    }
    return false;
  }

  public boolean showBreakpoint(BigInteger address){
    FileLineNumPair pair = getFileAndLineExact(address);
    if(pair != null){
      return addSourceBreakpoint(pair.s_filepath, pair.line_num);
    }
    return false;
  }

  private FileLineNumPair getFileAndLineExact(BigInteger address){
    Debugger d = Globals.gDebuggingSessionManager.getDebugger();
    if(d != null && address != null) {
      SourceCode sc = d.getSourceCode();
      if (sc != null) {
        // Returns null when there is no debugger, no address or no source code, and the three
        // address-based callers then return false.
        return sc.getFileAndLineNumber(address, true);
      }
    }
    return null;
  }

  /**
   * Polls every 50 ms with no time limit; an interrupt is printed and turned into an unchecked
   * RuntimeException, which aborts the calling operation.
   */
  private void waitForVariablesToLoadIntoView() {
    // Block until the variable view has finished loading its variables.
    VariableView vv = ((VariableWindow) Globals.gUIManager.getComponentFactory().getComponent("variables")).getVariableView();
    if (vv != null) {
      try {
        while (vv.areVariablesLoading()) {
          Thread.sleep(50);
        }
      } catch (InterruptedException ie) {
        ie.printStackTrace();
        throw new RuntimeException();
      }
    }
  }

  public boolean toggleBreakpoint(String us_filepath, int line) {
    String s_filepath = Util.standardizePath(us_filepath, true);

    Set<Integer> linebreaks = breakpoints.get(s_filepath);
    if (linebreaks != null && linebreaks.contains(line) ) {
      // Returns whether the line ends up set: a successful removal gives false, and a failed one
      // gives true.
      return !removeBreakpoint(s_filepath, line);
    } else {
      return addBreakpoint(s_filepath, line);
    }
  }

  /**
   * Drops the source breakpoints that no longer map to an address and
   * then sets the remaining ones in the debugger.
   */
  public void onLoad(){
    removeInvalidSourceBreakpoints();
    addSourceBreakpointsToDebugger();
  }

  private void removeInvalidSourceBreakpoints() {
    // Not that efficient, but there are rarely many breakpoints
    Debugger d = Globals.gDebuggingSessionManager.getDebugger();
    if(d != null){
      SourceCode sc = d.getSourceCode();
      Iterator<Map.Entry<String, Set<Integer>>> file_breakpoints_it = breakpoints.entrySet().iterator();
      while(file_breakpoints_it.hasNext()){
        Map.Entry<String, Set<Integer>> entry = file_breakpoints_it.next();
        Iterator<Integer> breakpoint_lines_it = entry.getValue().iterator();
        while(breakpoint_lines_it.hasNext()){
          Integer breakpoint_line_num = breakpoint_lines_it.next();
          // Only a null mapping counts as invalid; an empty address list keeps the line, and a
          // file whose set becomes empty keeps its key.
          if (sc.getObjectDump().addrFromFileAndLineNumber(entry.getKey(), breakpoint_line_num)
              == null) {
            // Removing through the iterator avoids a concurrent modification
            breakpoint_lines_it.remove();
          }
        }
      }
    }
  }

  private void addSourceBreakpointsToDebugger(){
    for (Map.Entry<String, Set<Integer>> entry : this.breakpoints.entrySet()) {
      Set<Integer> breaklines = entry.getValue();
      String key = entry.getKey();
      for(Integer i : breaklines){
        // The result is ignored, so a line the debugger rejects stays in the map.
        addDebuggerBreakpoint(key, i);
      }
    }
  }

  public boolean isBreakSet(String file, int line) {
    if (file != null) {
      // The path is standardized the same way toggleBreakpoint does, so both look up the same key.
      file = Util.standardizePath(file, true);
      Set<Integer> linebreaks = breakpoints.get(file);
      return linebreaks != null && linebreaks.contains(line);
    }
    return false;
  }
}
