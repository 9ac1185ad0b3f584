package app.core.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The XML-RPC client of one forum module's server. Every call sends the session token first; it
 * is empty until a login opens a session, and the session it opens is the one later calls use.
 */
public class ForumApi {
    public final XmlRpcClient client = new XmlRpcClient();
    public String token = "";

    public ForumApi(String siteUrl) throws MalformedURLException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(siteUrl + "xmlrpc"));
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    public Object call(String method, Object... params) throws XmlRpcException {
        Object[] all = new Object[params.length + 1];
        all[0] = token;
        System.arraycopy(params, 0, all, 1, params.length);
        return client.execute("forum." + method, all);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> callStruct(String method, Object... params) throws XmlRpcException {
        return (HashMap<String, Object>) call(method, params);
    }

    @SuppressWarnings("unchecked")
    public static List<HashMap<String, Object>> structs(Object array) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        if (array != null) {
            for (Object item : Arrays.asList((Object[]) array))
                list.add((HashMap<String, Object>) item);
        }
        return list;
    }

    /**
     * A server answer: whether it succeeded, its message, and the data it carried.
     */
    public static class Result<T> {
        public boolean success;
        public String message;
        public T data;

        public Result(boolean success, String message, T data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }
    }
}
