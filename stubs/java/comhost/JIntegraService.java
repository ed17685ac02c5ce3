/*
 * Stand-in for the bridge service, the COM class that the Windows runtime DLL serves under CLSID
 * E9837B3C-543E-47ca-AE24-A65D7EE06235 and that ComHost registers when it starts: it turns ComHost
 * pointers into J-Integra references and back.
 */
package comhost;

import com.bravoria.rjcb.IJIntegraService;
import com.linar.jintegra.Dispatch;

import java.io.IOException;

public class JIntegraService implements IJIntegraService {
  public Object Unknown(int com_pointer) throws IOException {
    return new Dispatch(com_pointer);
  }

  /** A J-Integra reference answers its own pointer; any other object a new IUnknown object. */
  public int ComProxy(Object unk) throws IOException {
    return (int) (Dispatch.isObjRef(unk) ? ComHost.addRef(unk.hashCode()) : ComHost.NewUnknown(unk));
  }
}
