// Stand-in for DSBridge's CompletionHandler: how a bridged method sends its asynchronous result
// back to the page (DWebView turns complete(value) into JavaScript the WebView runs).
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void complete(T retValue);
}
