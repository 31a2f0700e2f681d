/*
 * Builds the daily quotes data service object from the dsd_daily.xml descriptor and checks two
 * things: how it turns page numbers into limit and offset, and how it writes the JSON request
 * body. daily parses the descriptor and hands it, together with a proxy broker, to the object.
 * Each test then works on a plain parameter map that the paging and request methods fill in.
 */
package org.gardavan.brackets.app.tushare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.gardavan.brackets.app.DataServiceDescriptorFormater;
import org.gardavan.brackets.app.ParserDescriptor;
import org.gardavan.brackets.app.parser.CommonDataParserFactory;
import org.gardavan.brackets.app.rest.RestAppBroker;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.junit.jupiter.api.Test;

/** The daily quotes service read from its descriptor: its paging and the request body its parameters make. */
class TushareDataServiceObjectTest {

    static TushareDataServiceObject daily() throws Exception {
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        DataServiceDescriptorFormater formater = new DataServiceDescriptorFormater();
        documentFormater.setFormater(formater);
        documentFormater.importObject(TushareDataServiceObjectTest.class.getResourceAsStream("/tushare/dsd_daily.xml"));
        OAuth2AuthSettings authSettings = new OAuth2AuthSettings();
        authSettings.setAccessToken("t0ken");
        // The proxy answers getAuthSettings with the t0ken settings and treats every other call as
        // a parser request, so such calls must pass a ParserDescriptor as their first argument.
        RestAppBroker broker = (RestAppBroker) Proxy.newProxyInstance(TushareDataServiceObjectTest.class.getClassLoader(),
                new Class<?>[] { RestAppBroker.class }, (proxy, method, args) -> method.getName().equals("getAuthSettings")
                        ? authSettings : new CommonDataParserFactory().createDataParser((ParserDescriptor) args[0]));
        return new TushareDataServiceObject(formater.getDataServiceDescriptor(), broker);
    }

    @Test
    void pagesMoveByLimitAndOffsetAndNeverBeforeTheFirst() throws Exception {
        TushareDataServiceObject daily = daily();
        Map<String, Object> parameters = new HashMap<>();
        // Page 3 of size 10 gives limit 10 and offset (3 - 1) * 10 = 20, so pages count from 1.
        daily.fillRequestParameters(parameters, new DataPage(3, 10));
        assertEquals(10, parameters.get("limit"));
        assertEquals(20, parameters.get("offset"));
        daily.buildNextPageRequest(parameters);
        assertEquals(30, parameters.get("offset"));
        // Four steps back from offset 30 go to 20, 10 and 0, then stay at 0 and never go below it.
        for (int i = 0; i < 4; i++) {
            daily.buildPrevPageRequest(parameters);
        }
        assertEquals(0, parameters.get("offset"));
    }

    @Test
    void bodyCarriesTheTokenTheParametersAndTheColumns() throws Exception {
        TushareDataServiceObject daily = daily();
        Map<String, Object> parameters = new HashMap<>(Map.of("ts_code", "000001.SZ", "trade_date", "2024-01-03"));
        // The URL step runs on the same map before the body is built from it.
        daily.buildRequestUrl(parameters);
        JsonObject body = JsonParser.parseString(EntityUtils.toString(daily.buildBodyEntity(parameters))).getAsJsonObject();
        assertEquals("daily", body.get("api_name").getAsString());
        assertEquals("t0ken", body.get("token").getAsString());
        // trade_date, given as 2024-01-03, leaves as 20240103 with the dashes removed, while
        // ts_code is sent unchanged.
        assertEquals("20240103", body.getAsJsonObject("params").get("trade_date").getAsString());
        assertEquals("000001.SZ", body.getAsJsonObject("params").get("ts_code").getAsString());
        // fields is not among the parameters, so the column list comes from the object itself,
        // joined by commas in order.
        assertEquals("ts_code,trade_date,open,high,low,close,vol", body.get("fields").getAsString());
    }
}
