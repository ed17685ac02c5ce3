package com.bravoria.rjcb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// A class to generate trace log files.

public class RJCBTrace
{
  private static String log_name = "RJCBTrace.log";
  private static PrintWriter log_writer = null;
  private static SimpleDateFormat date_formatter = null;
  private static boolean cur_line_is_timestamped = false;

  public static boolean enabled = false;

  /**
   * Tracing is decided once, when the class loads. Setting RJCB_TRACE later has no effect, and
   * every print method returns at once while enabled is false.
   */
  static
  {
    // If the system property "RJCB_TRACE" has been set, then tracing is
    // enabled.  In this case, initialize the log writer.
    if (System.getProperty("RJCB_TRACE") != null)
    {
      enabled = true;
      init();
    }
  }

  //////////////////////////////////////
  // Private class member functions...

  private static void init()
  {
    try
    {
      // Attempt to open the file "RJCBTrace.log" (if the
      // "RJCB_TRACE_LOG" system property has not been set
      // to the name of a file!) in the user's home directory.
      // If the user's home directory was not retrieved, then
      // the file will be opened in the current working directory.
      String directory = System.getProperty("user.home");
      // For example, user.home "/home/u" gives "/home/u/RJCBTrace.log". If RJCB_TRACE_LOG is set,
      // it replaces the whole path, not just the file name.
      if (directory != null)
      {
        log_name = directory + File.separator + log_name;
      }
      String log_name_property = System.getProperty("RJCB_TRACE_LOG");
      if (log_name_property != null)
      {
        log_name = log_name_property;
      }
      date_formatter = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss.SSS]  ");
      // The file is opened in overwrite mode, so each run starts a fresh log.
      FileOutputStream file_stream = new FileOutputStream(log_name, false);
      log_writer = new PrintWriter(file_stream, true);
    }
    catch (Throwable e)
    {
      System.err.println("RJCBTrace.init(): " + e.getMessage());
    }
  }

  /**
   * Only the first piece of a line gets a timestamp. Later print calls append to that line without
   * one until println or printException ends it.
   */
  private static String timestampMessage (String message)
  {
    String msg = (message == null ? "" : message);
    if (cur_line_is_timestamped) return msg;
    String date_string = date_formatter.format(new Date());
    return date_string + msg;
  }

  //////////////////////////////////////
  // Public class member functions...

  public static synchronized void print (String message)
  {
    if (!enabled) return;
    try
    {
      String timestamped_message = timestampMessage(message);
      // This is set before writing so the next print continues the same line.
      cur_line_is_timestamped = true;
      log_writer.print(timestamped_message);
      log_writer.flush();
      System.err.print(timestamped_message);
    }
    catch (Throwable e)
    {
      System.err.println("RJCBTrace.print(): " + e.getMessage());
    }
  }

  public static synchronized void println (String message)
  {
    if (!enabled) return;
    try
    {
      String timestamped_message = timestampMessage(message);
      log_writer.println(timestamped_message);
      System.err.println(timestamped_message);
    }
    catch (Throwable e)
    {
      System.err.println("RJCBTrace.println(): " + e.getMessage());
    }
    // This is reset even when writing failed, so the next call starts a new timestamped line.
    cur_line_is_timestamped = false;
  }

  public static synchronized void printException (Throwable t)
  {
    if (!enabled) return;
    try
    {
      // Emits the timestamp, and the stack trace then starts on the same line.
      print("");
      t.printStackTrace(log_writer);
      t.printStackTrace(System.err);
    }
    catch (Throwable e)
    {
      System.err.println("RJCBTrace.printException(): " + e.getMessage());
    }
    cur_line_is_timestamped = false;
  }

  public static synchronized void printThread ()
  {
    println("In thread \"" + Thread.currentThread().getName() + "\":");
  }
}
