/*
 * Declares the conversion between web service text and model objects: requests and list files are
 * packed into strings, and configuration, list, location, message, access-token and
 * list-management responses are parsed from strings.
 */
package app.ptt.network;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public interface WebserviceCodec {

  String packWebserviceRequest(WebserviceRequest request);

  /**
   * Only parseConfigurationFile returns a Failure directly; the other parse methods return model
   * objects, and this getter exposes a Failure separately.
   */
  WebserviceFailureResponse.Failure getLastError();

  WebserviceFailureResponse.Failure parseConfigurationFile(Configuration configuration,
      String string);

  List parseListResponse(String string, int transType);

  List parseListFile(String string, int transType);

  String packListFile(List newList);

  LocationManagerResponse parseLocationManagerResponse(String partUrlEncoding);

  MessageManagerResponse parseMessageManagerResponse(String partUrlEncoding);

  OauthAccessToken parseAccessTokenResponse(String response);

  ListManagementResponse parseListManagerResponse(String response);

}
