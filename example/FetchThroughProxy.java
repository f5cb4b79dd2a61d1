/*
 * The library's example caller, not part of the library: picks the proxy for the URL given on the
 * command line with the generic destination's ProxySelector, fetches the URL through it and prints
 * the chosen proxy and the response's status. The README shows how to run it.
 */
import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxySelector;
import com.talnolio.http.proxy.HttpProxyHolder;

import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public class FetchThroughProxy {

  public static void main(String[] args) throws Exception {
    URI url = URI.create(args[0]);
    ProxySelector selector = new ProxySelector(HttpProxyHolder.getGenericInstance());
    try (CloseableHttpClient client = HttpClientHelper.defaultClient(5000, selector).build()) {
      int status = client.execute(new HttpGet(url), response -> response.getCode());
      System.out.println("proxy: " + selector.getProxyFor(url) + " " + selector);
      System.out.println("status: " + status);
    }
  }
}
