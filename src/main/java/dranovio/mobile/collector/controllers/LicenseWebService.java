/*
 * Calls two SOAP license operations and turns each reply into a ServiceResponse. Each public call
 * packs its inputs into one JSON string parameter. invokeService sends the request and
 * parseResponse reads the JSON reply. Failures never throw to the caller: network, SOAP, parse or
 * missing-field errors all come back as code 1 with a description. The activity captured at
 * construction supplies the device id and app version.
 */
package dranovio.mobile.collector.controllers;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import dranovio.mobile.collector.util.AppHelper;

public class LicenseWebService {

    private final String moduleName = "Licenciamento";
    public final String namespace = "http://tempuri.org/";
    /**
     * Read from the licence.url system property when set, otherwise the fixed default.
     */
    public final String endpointUrl = System.getProperty("licence.url", "http://service.example/ws/wsServicos.asmx");
    private final Activity activity;

    /**
     * A code of 0 is the only case where parseResponse copies the returned code. Every local
     * failure uses 1.
     */
    public static class ServiceResponse {
        public int code;
        public String description;
        public String dranovioCode;
    }

    public LicenseWebService() {
        activity = Application.getCurrentActivity();
    }

    /**
     * Reads Codigo as an integer and takes Descricao when present. For example,
     * {"Codigo":"2","Descricao":"x"} gives code 2, description "x" and no returned code. A null
     * result, a reply without Codigo, invalid JSON or a non-numeric Codigo all give code 1.
     */
    private ServiceResponse parseResponse(Object result) {
        ServiceResponse response = new LicenseWebService.ServiceResponse();
        try {
            if (result == null) {
                response.code = 1;
                response.description = "Resultado inesperado do servidor";
                return response;
            }
            int codigo = 0;
            JSONObject retorno = new JSONObject(result.toString());

            if (retorno.has("Codigo")) {
                codigo = Integer.parseInt(retorno.getString("Codigo"));
                response.code = codigo;
                if (retorno.has("Descricao")) {
                    response.description = retorno.getString("Descricao");
                }
            } else {
                response.code = 1;
                response.description = "Json mal formado no retorno do serviço";
            }

            if (codigo == 0 && retorno.has("CodigoDranovio")) {
                response.dranovioCode = retorno.getString("CodigoDranovio");
            }

        } catch (Exception ex) {
            response.code = 1;
            response.description = ex.getMessage();
        } finally {
            return response;
        }
    }

    private ServiceResponse invokeService(SoapObject request) {
        ServiceResponse response = new LicenseWebService.ServiceResponse();
        try {
            // A SOAP 1.2 envelope with dotNet set. The SOAP action is the namespace plus the
            // request's method name, for example namespace + "getLicenca".
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(endpointUrl);
            androidHttpTransport.call(namespace + request.getName(), soapEnvelope);
            Object result = soapEnvelope.getResponse();
            response = parseResponse(result);
        } catch (Exception ex) {
            response.code = 1;
            response.description = ex.getMessage();
        } finally {
            return response;
        }
    }

    /**
     * Sends the stored code, device id and app version. If building the JSON fails, an empty
     * parametrosJson string is sent instead.
     */
    public ServiceResponse getLicense() {
        String parametrosJson = "";
        JSONObject jsonParametros = new JSONObject();
        try {
            jsonParametros.put("CodigoDranovio", AppSettings.config.dranovioCode);
            jsonParametros.put("Dispositivo", AppHelper.getAndroidId(activity));
            jsonParametros.put("VersaoApp", AppHelper.getVersionName(activity));
            parametrosJson = jsonParametros.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SoapObject request = new SoapObject(namespace, "getLicenca");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("parametrosJson");
        pi.setValue(parametrosJson);
        pi.setType(String.class);
        request.addProperty(pi);

        return invokeService(request);
    }

    /**
     * Same request shape as getLicense, but it sends the installation code entered by the user
     * instead of the stored code.
     */
    public ServiceResponse getInstallationCode(String installCode) {
        String parametrosJson = "";
        JSONObject jsonParametros = new JSONObject();
        try {
            jsonParametros.put("CodigoInstalacao", installCode);
            jsonParametros.put("Dispositivo", AppHelper.getAndroidId(activity));
            jsonParametros.put("VersaoApp", AppHelper.getVersionName(activity));
            parametrosJson = jsonParametros.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SoapObject request = new SoapObject(namespace, "getCodigoInstalacao");
        PropertyInfo pi = new PropertyInfo();
        pi.setName("parametrosJson");
        pi.setValue(parametrosJson);
        pi.setType(String.class);
        request.addProperty(pi);
        return invokeService(request);
    }

}
