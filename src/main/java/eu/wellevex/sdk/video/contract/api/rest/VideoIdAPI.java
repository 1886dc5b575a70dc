package eu.wellevex.sdk.video.contract.api.rest;

import eu.wellevex.sdk.video.contract.dto.domain.IDType;
import eu.wellevex.sdk.video.contract.dto.rest.request.VideoIDCreate;
import eu.wellevex.sdk.video.contract.dto.rest.response.IceServerInfo;
import eu.wellevex.sdk.video.contract.dto.rest.response.SdkSettings;
import eu.wellevex.sdk.video.contract.dto.rest.response.VideoIDCreated;

import f.c.a_2;
import f.c.f_2;
import f.c.o;
import f.c.s;
import f.c.t;

import io.b.n;

import java.util.List;
import java.util.Map;

/**
 * Requests to the video identification service. The three create methods take the same request
 * body and differ only in path, matching the three VideoService values.
 */
public interface VideoIdAPI {

    @f_2(a = "videoid.idtypes")
    n<List<IDType>> getVideoIDTypes(@a_2 String countryIso3);

    /**
     * The id argument fills the {id} segment of the path.
     */
    @f_2(a = "videoid.idtypes/{id}")
    n<IDType> getVideoIDType(@s(a = "id") int id);

    @o(a = "videoid.request")
    n<VideoIDCreated> createVideo(@a_2 VideoIDCreate videoIDCreate);

    @o(a = "videoscan.request")
    n<VideoIDCreated> createVideoScan(@a_2 VideoIDCreate videoIDCreate);

    @o(a = "smileid.request")
    n<VideoIDCreated> createSmileID(@a_2 VideoIDCreate videoIDCreate);

    @f_2(a = "videoid.messagesMapping")
    n<Map<String, Object>> retrieveMessagesMapping();

    /**
     * The lang argument fills the {lang} segment of the path. protocol is sent alongside it under
     * that name.
     */
    @f_2(a = "videoid.messages/{lang}")
    n<Map<String, Map<String, String>>> retrieveMessages(@s(a = "lang") String lang, @t(a = "protocol") String protocol);

    @f_2(a = "videoid.sdkSettings")
    n<SdkSettings> getSdkSettings();

    @f_2(a = "ice-server")
    n<List<IceServerInfo>> retrieveIceServers();
}
