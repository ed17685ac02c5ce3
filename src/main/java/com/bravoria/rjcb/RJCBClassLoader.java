/*
 * A URLClassLoader that checks an ordered list of other such loaders, its imports, before its own
 * URLs when finding classes and resources. The static newInstance factory records each loader it
 * builds in a table keyed by server id. registerServer records any other ClassLoader in a second
 * table, and findExistingLoader searches the first table, then the second. For classes, loadClass
 * takes only classes an import has already loaded, while findClass, findResource and findResources
 * ask imports before this loader.
 */
package com.bravoria.rjcb;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RJCBClassLoader extends URLClassLoader
{
  private String         serverId;
  /**
   * Search order for classes and resources; the caller's array is kept as given.
   */
  private RJCBClassLoader[] imports;
  
  public static synchronized RJCBClassLoader newInstance (String serverId,
                                             URL[] urls,
                                             RJCBClassLoader[] imports,
                                             ClassLoader parent)
  {
    RJCBClassLoader result;
    // A null parent selects the URLClassLoader constructor that uses the system class loader as
    // parent.
    if (parent == null)
    {
      result = new RJCBClassLoader(serverId, urls, imports);
    }
    else
    {
      result = new RJCBClassLoader(serverId, urls, imports, parent);
    }
    if (loaders == null)
    {
      loaders = new Hashtable();
    }
    // Hashtable rejects null keys, so a null serverId throws NullPointerException here. A repeated
    // serverId silently replaces the earlier loader, unlike registerServer.
    loaders.put(serverId, result);
    
    if (RJCBTrace.enabled)
    {
      RJCBTrace.println("Successfully created " +
                        result.toString());
    }
    return result;
  }

  public static ClassLoader findExistingLoader (String serverId)
  {
    if (serverId == null)
    {
      throw new RuntimeException(
        "a non-null serverId parameter must be specified");
    }
    ClassLoader loader = null;
    if (loaders != null)
    {
      loader = (RJCBClassLoader) loaders.get(serverId);
    }
    // Loaders from newInstance win, so an id present in both tables resolves to the
    // RJCBClassLoader. The result is null when neither table has the id.
    if ((loader == null) && (foreignLoaders != null))
    {
      loader = (ClassLoader) foreignLoaders.get(serverId);
    }
    if (RJCBTrace.enabled)
    {
      if (loader == null)
      {
        RJCBTrace.println("No existing class loader with serverId=\"" +
                          serverId + "\" found.");
      }
      else
      {
        RJCBTrace.println("Found existing class loader with serverId=\"" +
                          serverId + "\".");
      }
    }
    return loader;
  }

  public static synchronized void registerServer (String serverId,
                                                  ClassLoader loader)
  {
    if (foreignLoaders == null)
    {
      foreignLoaders = new Hashtable();
    }
    if (serverId == null)
    {
      throw new RuntimeException(
        "a non-null serverId parameter must be specified");
    }
    if (loader == null)
    {
      throw new RuntimeException(
        "a non-null loader parameter must be specified");
    }
    // Duplicates are refused only within foreignLoaders; an id already used by newInstance is not
    // checked.
    if (foreignLoaders.containsKey(serverId))
    {
      throw new RuntimeException("class loader \"" + serverId +
                                 "\" already registered");
    }
    foreignLoaders.put(serverId, loader);
    if (RJCBTrace.enabled)
    {
      RJCBTrace.println("Registered foreign class loader \"" + loader.toString() +
                        "\" with serverId=\"" + serverId + "\".");
    }
  }

  public String toString()
  {
    return "RJCBClassLoader with serverId=\"" + serverId +
           "\", classpath=\"" + getClasspathString() +
           "\", and imports=" + getImportsString();
  }

  public String getServerId()
  {
    return serverId;
  }

  public RJCBClassLoader[] getImports()
  {
    if (imports == null) return null;
    // A fresh copy, so callers cannot reorder this loader's search.
    RJCBClassLoader[] result = new RJCBClassLoader[imports.length];
    System.arraycopy(imports, 0, result, 0, imports.length);
    return result;
  }

  private RJCBClassLoader (String serverId,
                           URL[] urls,
                           RJCBClassLoader[] imports,
                           ClassLoader parent)
  {
    super(urls, parent);
    this.serverId = serverId;
    this.imports  = imports;
  }

  private RJCBClassLoader (String serverId,
                           URL[] urls,
                           RJCBClassLoader[] imports)
  {
    super(urls);
    this.serverId = serverId;
    this.imports  = imports;
  }

  protected synchronized Class loadClass (String name, boolean resolve)
    throws ClassNotFoundException
  {
    // Check our known imports first, then check ourselves.
    if (imports != null)
    {
      // Only classes an import has already loaded are taken here. Anything else goes through
      // normal delegation, which may reach findClass below.
      for (int i = 0; i < imports.length; i++)
      {
        Class c = imports[i].findAlreadyLoadedClass(name);
        if (c != null)
        {
          if (resolve)
          {
            resolveClass(c);
          }
          return c;
        }
      }
    }
    // The superclass checks this loader's cache, then the parent, then findClass.
    return super.loadClass(name, resolve);
  }

  protected Class findClass (String name) throws ClassNotFoundException
  {
    // Search our known imports first, then search ourselves.
    if (imports != null)
    {
      for (int i = 0; (i < imports.length); i++)
      {
        try
        {
          // The class is defined by the import, not by this loader. A ClassNotFoundException moves
          // on to the next import, and the first success wins.
          return imports[i].findClass(name);
        }
        catch (ClassNotFoundException cnfe)
        {
        }
      }
    }
    // Throws ClassNotFoundException when neither the imports nor this loader's URLs have the
    // class.
    return super.findClass(name);
  }

  public Enumeration findResources (String name) throws IOException
  {
    // Concatenate the result of our known imports with that of ourselves.
    Vector v = new Vector();
    Enumeration e;

    if (imports != null)
    {
      for (int i = 0; i < imports.length; i++)
      {
        // Results are ordered imports first, in array order, then this loader. Duplicates are
        // kept.
        e = imports[i].findResources(name);
        while (e.hasMoreElements())
        {
          v.addElement(e.nextElement());
        }
      }
    }
    e = super.findResources(name);
    if (e != null)
    {
      while (e.hasMoreElements())
      {
        v.addElement(e.nextElement());
      }
    }
    return v.elements();
  }

  public URL findResource (String name)
  {
    // Search our known imports for the resource first, and if found, return the
    // URL to it.  If not found there, search ourselves.
    if (imports != null)
    {
      for (int i = 0; i < imports.length; i++)
      {
        URL r = imports[i].findResource(name);
        if (r != null)
        {
          return r;
        }
      }
    }
    return super.findResource(name);
  }

  private Class findAlreadyLoadedClass (String name)
  {
    // Test if this class is already loaded by any import or by this loader.
    if (imports != null)
    {
      for (int i = 0; i < imports.length; i++)
      {
        Class c = imports[i].findAlreadyLoadedClass(name);
        if (c != null) return c;
      }
    }
    // Recursion makes the check depth-first through imports of imports before this loader's own
    // cache.
    return findLoadedClass(name);
  }

  private String getClasspathString()
  {
    String result = "";
    URL[]  urls   = getURLs();

    for (int i = 0; i < urls.length; i++)
    {
      String urlStr = urls[i].toString();

      // For example, "file:/C:/lib/a.jar" loses "file:", then the single leading slash, giving
      // "C:/lib/a.jar". On Windows that becomes "C:\lib\a.jar". A "//host" form keeps its slashes,
      // and non-file URLs pass through unchanged.
      if (urlStr.startsWith("file:"))
      {
        urlStr = urlStr.substring(5);
        if (!urlStr.startsWith("//") && urlStr.startsWith("/"))
        {
          urlStr = urlStr.substring(1);
        }
        urlStr = urlStr.replace('/', File.separatorChar);
      }
      if (i != 0)
      {
        result = result + File.pathSeparatorChar;
      }
      result = result + urlStr;
    }
    return result;
  }

  private String getImportsString()
  {
    // Gives "null" with no imports, otherwise a form like {"a", "b"}.
    String result = "null";
    if (imports != null)
    {
      result = "{";
      for (int i = 0; i < imports.length; i++)
      {
        String serverId = imports[i].serverId;
        if (i != 0)
        {
          result = result + ", ";
        }
        result = result + "\"" + serverId + "\"";
      }
      result = result + "}";
    }
    return result;
  }

  /**
   * Filled by newInstance. Both tables are created on first use.
   */
  private static Hashtable loaders        = null;
  private static Hashtable foreignLoaders = null;
}
