package com.galdalin.confluence.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.RemotePage;
import com.galdalin.confluence.cli.objects.RemotePageHistory;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * JSON-RPC requests of a Confluence server (not Cloud): a POST of the parameter array to the service and method.
 */
public class RpcRequestHelper extends DefaultRequestHelper {

    public static final String SERVICE = "/rpc/json-rpc/confluenceservice-v2";

    /**
     * Helper for the client.
     */
    public RpcRequestHelper(ConfluenceClient client) {

        super(client, SERVICE);
    }

    /**
     * Run one method and give its result; a JSON-RPC error becomes a RemoteRestException.
     */
    public Object rpcCall(String method, JSONArray params) throws ClientException, RemoteRestException {

        setRequestType(RequestType.POST);
        setPostData(params == null ? new JSONArray() : params);
        makeRequest(method.startsWith("/") ? method : "/" + method);
        Object result = JSONValue.parse(getResponseData());
        if (result instanceof JSONObject && ((JSONObject) result).get("error") instanceof JSONObject) {
            throw new RemoteRestException(JsonUtils.getString((JSONObject) result, "error", "message"));
        }
        return result;
    }

    /**
     * Run one method whose result is an object.
     */
    public JSONObject rpcRequest(String method, JSONArray params) throws ClientException, RemoteRestException {

        Object result = rpcCall(method, params);
        return result instanceof JSONObject ? (JSONObject) result : new JSONObject();
    }

    /**
     * The parameter array of the values given.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray params(Object... values) {

        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * Export a space (TYPE_XML, TYPE_HTML or TYPE_PDF) and give the download URL.
     */
    public String exportSpace(String space, String exportType, boolean exportAll) throws ClientException, RemoteRestException {

        return String.valueOf(rpcCall("/exportSpace", params(space, exportType, exportAll)));
    }

    /**
     * Export a space as PDF through the PDF export service and give the download URL.
     */
    public String exportSpaceServerPdf(String space) throws ClientException, RemoteRestException {

        setService("/rpc/json-rpc/pdfexport");
        return String.valueOf(rpcCall("/exportSpace", params(space)));
    }

    /**
     * Export the site and give the download URL or the server's message.
     */
    public String exportSite(boolean exportAttachments) throws ClientException, RemoteRestException {

        return String.valueOf(rpcCall("/exportSite", params(exportAttachments)));
    }

    /**
     * The earlier versions of a page.
     */
    public List<RemotePageHistory> getPageHistoryList(RemotePage page) throws ClientException, RemoteRestException {

        List<RemotePageHistory> list = new ArrayList<>();
        Object result = rpcCall("/getPageHistory", params(page.getIdString()));
        if (result instanceof JSONArray) {
            for (Object entry : (JSONArray) result) {
                list.add(new RemotePageHistory(page, (JSONObject) entry));
            }
        }
        return list;
    }
}
