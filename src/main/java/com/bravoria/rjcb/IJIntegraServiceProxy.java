/*
 * J-Integra Dispatch proxy for the service interface. Its constructors create or wrap a COM object
 * under the service IID, the static block describes the two members to J-Integra, and vtblInvoke
 * calls them. The name-based helpers resolve a name with getDispatchIdOfName, invoke it and unwrap
 * the returned Variant.
 */
package com.bravoria.rjcb;

import com.linar.jintegra.AuthInfo;
import com.linar.jintegra.AutomationException;
import com.linar.jintegra.Dispatch;
import com.linar.jintegra.InterfaceDesc;
import com.linar.jintegra.MemberDesc;
import com.linar.jintegra.Param;
import com.linar.jintegra.Variant;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;

public class IJIntegraServiceProxy extends Dispatch implements IJIntegraService, Serializable {

  public static final Class targetClass = IJIntegraService.class;

  protected String getJintegraVersion() {
    return "1.4";
  }

  static final int xxDummy  = 0;

  public IJIntegraServiceProxy(String CLSID, String host, AuthInfo authInfo) throws UnknownHostException, IOException {

    super(CLSID, IJIntegraService.IID, host, authInfo);

  }

  public IJIntegraServiceProxy() {

  }

  public IJIntegraServiceProxy(Object obj) throws IOException {

    super(obj,IJIntegraService.IID);

  }

  protected IJIntegraServiceProxy(Object obj, String iid) throws IOException {

    super(obj,iid);

  }

  public IJIntegraServiceProxy(String CLSID, String host, boolean deferred) throws UnknownHostException, IOException {

    super(CLSID, IJIntegraService.IID, host, null);

  }

  protected IJIntegraServiceProxy(String CLSID, String iid, String host, AuthInfo authInfo) throws IOException {

    super(CLSID, iid, host, authInfo);

  }

  public void addListener(String iidStr, Object theListener, Object theSource) throws IOException {

    super.addListener(iidStr,theListener,theSource);

  }

  public void removeListener(String iidStr,  Object theListener) throws IOException {

    super.removeListener(iidStr,theListener);

  }

  public Object getPropertyByName(String name) throws NoSuchFieldException, IOException, AutomationException {

    // Takes no arguments. The flag 2L, versus 1L in invokeMethodByName, is the only difference
    // between a property read and a method call here.
    Variant[] parameters = new Variant[0];

    return super.invoke(name,super.getDispatchIdOfName(name),2L,parameters).getVARIANT();

  }

  public Object getPropertyByName(String name, Object rhs) throws NoSuchFieldException, IOException, AutomationException {

    // A null rhs becomes a fixed Variant; any other value is wrapped as given.
    Variant[] parameters =  new Variant[] {

      (rhs == null) ? new Variant("rhs",10,2147614724L) : new Variant("rhs",12,rhs)

    };

    return super.invoke(name,super.getDispatchIdOfName(name),2L,parameters).getVARIANT();

  }

  public Object invokeMethodByName(String name, Object[] parameters) throws NoSuchMethodException, IOException, AutomationException {

    // A null parameters array throws NullPointerException. Null elements get the same fixed
    // Variant as a null rhs, and each element is named p0, p1 and so on.
    Variant[] variantParameters = new Variant[parameters.length];

    for (int i = 0; i < parameters.length; i++) {
      variantParameters[i] = (parameters[i] == null) ? new Variant("p" + i,10,2147614724L) : new Variant("p" + i,12,parameters[i]);
    }

    try {

      return super.invoke(name,super.getDispatchIdOfName(name),1L,variantParameters).getVARIANT();


    } catch (NoSuchFieldException nsfe) {

      // A failed name lookup surfaces as NoSuchFieldException and is reported as
      // NoSuchMethodException, which matches this method's throws clause.
      throw new NoSuchMethodException("There is no method called " + name);

    }

  }

  public Object Unknown(int com_pointer) throws IOException, AutomationException {
    // vtblInvoke writes the output into the one-element retVal array, which is passed as the last
    // parameter; the int argument is boxed into the Object array.
    Object[] retVal  = new Object[] {null};
    Object[] parameters = new Object[] {
      com_pointer,
      retVal
    };

    vtblInvoke("Unknown",3,parameters);

    return retVal[0];
  }


  public int ComProxy(Object unk) throws IOException, AutomationException {
    // The int result comes back the same way, through retVal[0].
    int[] retVal  = new int[] {0};
    Object[] parameters = new Object[] {
      unk,
      retVal
    };

    vtblInvoke("ComProxy",4,parameters);

    return retVal[0];
  }


  static {
    // Registered once when the class loads. Each MemberDesc pairs a member name with its Java
    // parameter types and a Param for each argument, with the returned value last.
    InterfaceDesc.add(IJIntegraService.IID, IJIntegraServiceProxy.class, null, 3, new MemberDesc[] {

        new MemberDesc("Unknown",new Class[] {int.class},new Param[] {
            new Param("com_pointer",3,2,8,null,null),
            new Param("result",13,20,8,null,null)
          }),
        new MemberDesc("ComProxy",new Class[] {Object.class},new Param[] {
            new Param("unk",13,2,8,null,null),
            new Param("com_pointer",3,20,8,null,null)
          })
      });

  }
}
