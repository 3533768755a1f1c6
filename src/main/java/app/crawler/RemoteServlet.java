/*
 * Exposes registered service objects as Hessian endpoints under the /_ah/remote/ path. service
 * takes the text after that prefix as the service key, looks it up in the registry of the current
 * AppContext and hands the object to invokeHessian. That method requires POST, checks the rpcAuth
 * header unless no token is set or the key is exempt, and then has a new HessianSkeleton decode
 * the call from the request body and write the reply. Deserialization uses a serializer factory
 * limited to allowed class packages.
 */
package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;

public class RemoteServlet extends GenericServlet {
    
    private static final String REMOTE_PREFIX = "/_ah/remote/";
    private final static int REMOTE_PREFIX_LENGTH = REMOTE_PREFIX.length();
    // services that may be called without the rpcAuth header
    private static final Set<String> EXEMPT_APIS = new HashSet<String>();
    static {
        EXEMPT_APIS.add("API202");
        EXEMPT_APIS.add("API122");
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        AppContext context = AppContextHolder.getContext().getAppContext();
        String requestURL = ((HttpServletRequest) request).getRequestURI();
        // Everything after the prefix is the key, e.g. "/ctx/_ah/remote/API122" gives "API122".
        String path = requestURL.substring(requestURL.indexOf(REMOTE_PREFIX) + REMOTE_PREFIX_LENGTH);
        final Map<String,Object> services = context.getRemoteRegistry().getServices();
        if (services.containsKey(path)) {
            Object service = services.get(path);
            // The service's runtime class is passed as the API, so the skeleton is built on its
            // concrete class rather than an interface.
            invokeHessian(request, response, service.getClass(), service, context, path);
        } else {
            LogUtil.debug("requestURL:" + requestURL);
            // Unknown keys are logged at debug level and rejected with a localized
            // RemoteException.
            throw new RemoteException(MessageBundle.getMessage("remote.service.notfound"));
        }
    }
    
    public void invokeHessian(ServletRequest request, ServletResponse response,
            Class<? extends Object> api, Object service, AppContext context, String invocationId)
            throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        
        // Any other method gets status 500 with a short HTML body, and no call is made.
        if (!req.getMethod().equals("POST")) {
            res.setStatus(500);
            PrintWriter out = res.getWriter();
            res.setCharacterEncoding("UTF-8");
            res.setContentType("text/html");
            out.println("<h1>Hessian Requires POST</h1>");
            return;
        }
        
        String rpcAuth = context.getRpcAuthConfig().getRpcAuthToken();
        LogUtil.info("rpcAuth check: " + invocationId);
        // The check is skipped when no token is configured or it is empty; otherwise the header
        // must equal it exactly, except for keys in EXEMPT_APIS, matched on the registry key
        // rather than the path info.
        if (rpcAuth != null && !"".equals(rpcAuth) 
                && !rpcAuth.equals(req.getHeader("rpcAuth")) && !EXEMPT_APIS.contains(invocationId)) {
            res.setStatus(401);
            PrintWriter out = res.getWriter();
            res.setCharacterEncoding("UTF-8");
            res.setContentType("text/html");
            out.print("UNAUTHORIZED");
            return;
        }
        
        String serviceId = req.getPathInfo();
        String objectId = req.getParameter("id");
        
        // Falls back to the ejbid parameter when id is absent.
        if (objectId == null)
            objectId = req.getParameter("ejbid");

        // The request context is cleared in finally, so it is reset even when the call throws.
        RequestContext.init(req, serviceId, objectId);
        try {
            ServletInputStream is = request.getInputStream();
            ServletOutputStream os = response.getOutputStream();
            response.setContentType("application/x-hessian");
            serveHessian(is, os, objectId, createSerializerFactory(), api, service);
        } catch (RuntimeException e) {
            throw e;
        } catch (ServletException e) {
            throw e;
        } catch (Throwable e) {
            throw new ServletException(e);
        } finally {
            RequestContext.clear();
        }
    }
    
    private SerializerFactory createSerializerFactory() {
        // A new factory is built for each request, with the SerializerExtension added before the
        // allow list is set.
        SerializerFactory factory = new SerializerFactory();
        factory.addFactory(new SerializerExtension());
        // only the program's own classes (and Hessian's java.* defaults) are built from a call
        factory.getClassFactory().setWhitelist(true);
        factory.getClassFactory().allow("app.crawler.*");
        factory.getClassFactory().allow("com.evsaro.*");
        return factory;
    }

    protected void serveHessian(InputStream is, OutputStream os,
            String objectId, SerializerFactory serializerFactory, 
            Class<? extends Object> api, Object service)
            throws Throwable {
        // A new skeleton is built for each call, bound to the given service object.
        HessianSkeleton skeleton = new HessianSkeleton(service, api);
        skeleton.invoke(is, os, serializerFactory);
    }

}
