/*
 * Sets timeouts and then authentication on each outgoing connection. A non-blank token takes
 * precedence. Basic authentication is used only when there is no token and both user and password
 * are non-blank; otherwise no Authorization header is set.
 */
package com.galdalin.system.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.DefaultRemoteClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;

public class RequestHelper extends DefaultRequestHelper{

    public RequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    @Override
    public void setConnectionProperties(URLConnection urlConnection) throws 
            Exceptions.ClientException, Exceptions.RemoteRestException{
        
        setConnectionPropertiesForTimeout(urlConnection);
        
        if(StringUtils.isNotBlank(client.getToken())){
            // The tokenkey option replaces the scheme prefix. Without it the header becomes, e.g.,
            // "Bearer abc123". The cast requires the option to be a String when present.
            String tokenKey = (String)client.getOptionsMap().get("tokenkey");
            
            if(tokenKey == null){
                tokenKey = "Bearer";
            }
            
            urlConnection.setRequestProperty("Authorization", 
                    tokenKey+" "+client.getToken());
        }else if(StringUtils.isNotBlank(client.getUser()) && StringUtils.
                isNotBlank(client.getPassword())){
            
            setBasicAuthentication(urlConnection);
        }        
    }
}
