/*
 * Base class for REST data access: it joins a server base URL to a relative template, adds
 * authentication and client headers, sends the call through the RestTemplate from RestManager, and
 * returns a ListResponse whose generic type comes from the subclass's getClazz(). Reads that take
 * URL variables look up a local Synchronize record keyed on the request URL, send its date as
 * If-Modified-Since, and store the server's last update date afterwards. Exchanges that send a
 * bean skip the network for beans already flagged sync, and flag every returned bean as sync.
 * Subclasses wrap their calls in tryThis so that chosen HTTP statuses become domain exceptions.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.InsertUpdateGenericQueryRest;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.QueryParam;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.SynchronizeDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

public abstract class AbstractDao {

    protected static final String TAG = "fr.raldario";

    /**
     * Application context, used for the locale, package info, display metrics, RestManager and the
     * local SynchronizeDaoImpl.
     */
    protected final Context mContext;

    /**
     * Bean-sending call with no URL variables; delegates with an empty variable map.
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, T pObject)
            throws DaoException {
        return exchange(pEnvironment, pHttpMethod, pUrlTemplate, new HashMap<String, Object>(),
                pObject);
    }

    /**
     * Synchronized read without query parameters; goes through the next overload with an empty
     * list.
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, Map<String, Object> pUrlVariables)
            throws DaoException {
        return exchange(pEnvironment, pHttpMethod, pUrlTemplate, pUrlVariables,
                new ArrayList<QueryParam>());
    }

    /**
     * Conditional read: the fully expanded URL string, query parameters included, is the key of
     * the local Synchronize record, so each distinct URL tracks its own last update date, and that
     * date goes out as If-Modified-Since.
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, Map<String, Object> pUrlVariables,
            List<QueryParam> pQueryParams)
            throws DaoException {
        final SynchronizeDaoImpl dao = new SynchronizeDaoImpl(mContext);
        final String url = url(
                getUrl(pEnvironment, pUrlTemplate),
                pUrlVariables,
                pQueryParams)
                .toString();
        final Synchronize synchronize = dao.find(
                pEnvironment,
                url);
        final HttpEntity httpEntity = getEntity(
                pEnvironment,
                synchronize.getDate());
        // Same URL as the lookup key, built again as a URI, which RestTemplate sends as it is,
        // with no further template expansion.
        final URI uri = url(
                getUrl(pEnvironment, pUrlTemplate),
                pUrlVariables,
                pQueryParams);


        // The unchecked cast relies on getClazz() describing a ListResponse of the bean type.
        ListResponse<T> response = (ListResponse<T>) getTemplate(
                pEnvironment).exchange(uri,
                pHttpMethod,
                httpEntity,
                getClazz())
                .getBody();
        // A reply without a body leaves response null; the stored date only moves when the server
        // supplies a last update date.
        if (response != null && response.getLastUpdateDate() != null) {
            dao.synchronize(pEnvironment, synchronize, response.getLastUpdateDate());
        }
        return response;
    }

    /**
     * Plain string concatenation with the base URL from RestManager; no slash is inserted, so a
     * template such as catalog/{stringPK} needs a base ending in '/'.
     */
    protected String getUrl(Environment pEnvironment, String pUrlTemplate) throws DaoException {
        return RestManager.getInstance(mContext, pEnvironment).getUrl() + pUrlTemplate;
    }

    /**
     * Synchronized read with neither URL variables nor query parameters.
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate)
            throws DaoException {
        return exchange(pEnvironment, pHttpMethod, pUrlTemplate,
                new HashMap<String, Object>());
    }

    /**
     * Sends pObject as the body. A bean already flagged sync is wrapped in a local ListResponse
     * and returned with no request, so passing back a bean the server already answered costs
     * nothing.
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, Map<String, Object> pUrlVariables,
            T pObject) throws DaoException {
        if (pObject.isSync()) {
            final ListResponse<T> response = new ListResponse<>();
            response.initFromRestBeans(pObject);
            return response;
        }
        // Built with a null media type, so this request sets neither Accept nor Content-Type, and
        // sends no If-Modified-Since.
        final HttpEntity httpEntity = getEntity(
                pObject,
                pEnvironment);
        final String url = getUrl(pEnvironment, pUrlTemplate);

        // String URL plus variable map: RestTemplate expands the template itself, and no query
        // parameters or sync record are involved on this path.
        ListResponse<T> listResponse = (ListResponse<T>) getTemplate(
                pEnvironment).exchange(url,
                pHttpMethod,
                httpEntity,
                getClazz(), pUrlVariables).getBody();
        // Flagging each returned bean is what makes the sync check above short-circuit when the
        // bean is sent again.
        for (T abstractBeans : listResponse.getBeans()) {
            abstractBeans.setSync(true);
        }
        return listResponse;
    }

    /**
     * Same flow as the bean overload, but the sync check and the local answer use the wrapped
     * object while the whole wrapper is sent as the body.
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, Map<String, Object> pUrlVariables,
            InsertUpdateGenericQueryRest<T> pObject) throws DaoException {
        if (pObject.getObject().isSync()) {
            final ListResponse<T> response = new ListResponse<>();
            response.initFromRestBeans(pObject.getObject());
            return response;
        }
        final HttpEntity httpEntity = getEntity(
                pObject,
                pEnvironment);
        final String url = getUrl(pEnvironment, pUrlTemplate);

        ListResponse<T> listResponse = (ListResponse<T>) getTemplate(
                pEnvironment).exchange(url,
                pHttpMethod,
                httpEntity,
                getClazz(), pUrlVariables).getBody();
        for (T abstractBeans : listResponse.getBeans()) {
            abstractBeans.setSync(true);
        }
        return listResponse;
    }

    /**
     * Paged read without query parameters.
     */
    public <T extends AbstractBeans> void exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, Map<String, Object> pUrlVariables,
            int pRecover,
            LimitHandler<T> pHandler)
            throws DaoException {
        exchange(pEnvironment, pHttpMethod, pUrlTemplate, pUrlVariables, new ArrayList<QueryParam>(),
                pRecover, pHandler);
    }

    /**
     * Paged fetch: pRecover beans per request, each page passed to pHandler. pRecover must be
     * above 0, or position never advances. At least one request is always made.
     */
    public <T extends AbstractBeans> void exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, Map<String, Object> pUrlVariables,
            List<QueryParam> pQueryParams,
            int pRecover,
            LimitHandler<T> pHandler)
            throws DaoException {
        // One sync record serves the whole paged read: its key carries only position=0 and
        // quantity=0, never pQueryParams, e.g. <base>catalog?position=0&quantity=0, so paged reads
        // that differ only in query parameters share it.
        final SynchronizeDaoImpl dao = new SynchronizeDaoImpl(mContext);

        //Recherche de la date de derniere synchro avec position et quantite fixees a 0
        final Synchronize synchronizeMain = dao.find(
                pEnvironment,
                url(
                        getUrl(pEnvironment, pUrlTemplate),
                        pUrlVariables,
                        new ArrayList<QueryParam>(Arrays.asList(new QueryParam("position", 0), new QueryParam("quantity", 0))))
                        .toString());
        // Copy of the record taken before the first page: every page sends this date as
        // If-Modified-Since, so a date stored after page one cannot filter out the following
        // pages.
        Synchronize lastServerSynchronize = null;
        try {
            lastServerSynchronize = synchronizeMain.clone();
        } catch (Exception e) {
        }
        int position = 0;

        ListResponse<T> response = null;
        do {
            // A fresh list per page, so position and quantity are never appended to the caller's
            // list or piled up across pages.
            List<QueryParam> realQueryParamList = new ArrayList<>(pQueryParams);
            realQueryParamList.add(new QueryParam("position", position));
            realQueryParamList.add(new QueryParam("quantity", pRecover));
            final HttpEntity httpEntity = getEntity(
                    pEnvironment, lastServerSynchronize.getDate());
            final URI uri = url(
                    getUrl(pEnvironment, pUrlTemplate),
                    pUrlVariables,
                    realQueryParamList
            );
            response = (ListResponse<T>) getTemplate(pEnvironment).exchange(
                    uri,
                    pHttpMethod,
                    httpEntity,
                    getClazz()).getBody();
            // The handler sees each page before its date is stored; if publish throws, the loop
            // stops and that page's date is not recorded.
            if (pHandler != null) {
                pHandler.publish(response);
            }
            if (response.getLastUpdateDate() != null) {
                // Dates are written to the shared record, not to the frozen copy.
                dao.synchronize(pEnvironment, synchronizeMain, response.getLastUpdateDate());
            }


            // Example: size 250 with pRecover 100 requests positions 0, 100 and 200; after the
            // third page position is 300, and 250 > 300 fails, ending the loop.
            position += pRecover;
        } while (response.getSize() > position);
    }

    /**
     * Paged read with no URL variables and no query parameters.
     */
    public <T extends AbstractBeans> void exchange(Environment pEnvironment,
            HttpMethod pHttpMethod, String pUrlTemplate, int pRecover, LimitHandler<T> pHandler)
            throws DaoException {
        exchange(pEnvironment, pHttpMethod, pUrlTemplate, new HashMap<String, Object>(), new ArrayList<QueryParam>(),
                pRecover, pHandler);
    }

    /**
     * Callback that receives each page of a paged read, in request order.
     */
    public interface LimitHandler<BEAN extends AbstractBeans> {
        void publish(ListResponse<BEAN> response) throws DaoException;
    }

    /**
     * The query string is added before expansion and built unencoded, so {name} placeholders
     * survive until UriTemplate fills them: catalog/{stringPK} with stringPK=ab and position=0
     * gives <base>catalog/ab?position=0. fromHttpUrl rejects a URL without an http or https
     * scheme, and a placeholder missing from the map makes expand throw IllegalArgumentException.
     */
    protected URI url(String pUrl, Map<String, Object> pUrlVariables,
            List<QueryParam> pQueryParams) {
        //Ajout des parametres de requete puis substitution des variables d'URL
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(pUrl);
        for (QueryParam queryParam : pQueryParams) {
            uriComponentsBuilder.queryParam(queryParam.getKey(), queryParam.getValue());
        }

        String urlString = uriComponentsBuilder.build().toString();
        return new UriTemplate(urlString).expand(pUrlVariables);
    }

    /**
     * Follows a redirect chain by hand: automatic following is turned off on each connection so
     * the Location header stays readable, and hops go on until a response has no Location, whose
     * URL is returned. A relative Location fails in new URL and comes out as DaoException, as do
     * I/O errors.
     */
    public URL redirect(final String pUrl) throws DaoException {
        try {
            URL url = new URL(pUrl);

            while (true) {

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                final String newURL = connection.getHeaderField("Location");
                connection.disconnect();
                if (newURL == null) {
                    break;
                } else {
                    url = new URL(newURL);
                }
            }

            return url;
        } catch (MalformedURLException e) {
            throw new DaoException(e);
        } catch (IOException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Unit of REST work that tryThis runs, translating its HTTP failures.
     */
    public interface RestMethod<BEAN> {
        BEAN execute() throws DaoException;
    }

    public AbstractDao(final Context pContext) {
        mContext = pContext;
    }


    /**
     * Subclasses return the generic type, such as ListResponse of their bean, that RestTemplate
     * deserializes response bodies into.
     */
    protected abstract ParameterizedTypeReference getClazz();

    /**
     * Template obtained from RestManager for this environment, the same source that supplies the
     * base URL in getUrl.
     */
    protected RestTemplate getTemplate(Environment pEnvironment) {
        return RestManager.getInstance(mContext, pEnvironment).getTemplate();
    }

    /**
     * Header-only overloads: each reads the user mnemonic, password and root application from the
     * environment and ends in the full header builder; those without a media list use JSON for
     * both Accept and Content-Type.
     */
    protected <T> HttpEntity<T> getEntity(Environment pEnvironment) {
        return getEntity(
                pEnvironment.getUser().getMnemonic(),
                pEnvironment.getPassword(),
                pEnvironment.getRootApplication(),
                null);
    }

    /**
     * Caller picks Accept; Content-Type stays JSON.
     */
    protected <T> HttpEntity<T> getEntity(Environment pEnvironment, List<MediaType> pList) {
        return getEntity(
                pEnvironment.getUser().getMnemonic(),
                pEnvironment.getPassword(),
                pEnvironment.getRootApplication(),
                null,
                pList,
                MediaType.APPLICATION_JSON,
                null);
    }

    protected <T> HttpEntity<T> getEntity(Environment pEnvironment, List<MediaType> pList,
            Map<String, String> pExtraHeaders) {
        return getEntity(
                pEnvironment.getUser().getMnemonic(),
                pEnvironment.getPassword(),
                pEnvironment.getRootApplication(),
                null,
                pList,
                MediaType.APPLICATION_JSON,
                pExtraHeaders);
    }

    protected <T> HttpEntity<T> getEntity(Environment pEnvironment, List<MediaType> pList,
            MediaType pType) {
        return getEntity(
                pEnvironment.getUser().getMnemonic(),
                pEnvironment.getPassword(),
                pEnvironment.getRootApplication(),
                null,
                pList,
                pType,
                null);
    }

    protected <T> HttpEntity<T> getEntity(Environment pEnvironment, List<MediaType> pList,
            MediaType pType,
            Map<String, String> pExtraHeaders) {
        return getEntity(
                pEnvironment.getUser().getMnemonic(),
                pEnvironment.getPassword(),
                pEnvironment.getRootApplication(),
                null,
                pList,
                pType,
                pExtraHeaders);
    }

    /**
     * Body entity with no media types, no date and no extra headers.
     */
    protected <T> HttpEntity<T> getEntity(T pObject, Environment pEnvironment) {
        return getEntity(pObject, pEnvironment, null);
    }

    /**
     * Header-only entity used by the synchronized reads; If-Modified-Since is added only when
     * pDate is non-null.
     */
    protected <T> HttpEntity<T> getEntity(Environment pEnvironment, Date pDate) {
        return getEntity(
                pEnvironment.getUser().getMnemonic(),
                pEnvironment.getPassword(),
                pEnvironment.getRootApplication(),
                pDate);
    }

    protected <T> HttpEntity<T> getEntity(String pUser, String pPassword, Long pRootApplicationId,
            Date pModifiedSince) {
        return getEntity(
                pUser,
                pPassword,
                pRootApplicationId,
                pModifiedSince,
                Collections.singletonList(MediaType.APPLICATION_JSON),
                MediaType.APPLICATION_JSON,
                null);
    }

    protected <T> HttpEntity<T> getEntity(String pUser, String pPassword, Long pRootApplicationId,
            Date pModifiedSince,
            Map<String, String> pExtraHeaders) {
        return getEntity(
                pUser,
                pPassword,
                pRootApplicationId,
                pModifiedSince,
                Collections.singletonList(MediaType.APPLICATION_JSON),
                MediaType.APPLICATION_JSON,
                pExtraHeaders);
    }

    /**
     * Headers for requests without a body. Authorization is Base64 of user:password with NO_WRAP,
     * so no line break ends up inside the header value; If-Modified-Since uses GMT with English
     * day and month names as HTTP dates need; extra headers come last and are appended with add
     * rather than replacing earlier values.
     */
    protected <T> HttpEntity<T> getEntity(String pUser, String pPassword, Long pRootApplicationId,
            Date pModifiedSince,
            List<MediaType> pMediaTypes, MediaType pMediaType, Map<String, String> pExtraHeaders) {
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(pMediaTypes);
        httpHeaders.setContentType(pMediaType);
        // Asks the server to close the connection after each reply; the body variant does not set
        // this.
        httpHeaders.set("Connection", "close");
        httpHeaders.add("Encoding", "UTF-8");
        final Locale locale = mContext.getResources()
                .getConfiguration().locale;
        httpHeaders.add("Accept-Language", locale.getLanguage());
        final byte[] bytes = Base64.encode(String.format("%s:%s", pUser, pPassword).getBytes(), Base64.NO_WRAP);
        httpHeaders.add("Authorization", String.format("Basic %s", new String(bytes)));
        if (pModifiedSince != null) {
            SimpleDateFormat rfc_2822_date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                    Locale.ENGLISH);
            rfc_2822_date.setTimeZone(TimeZone.getTimeZone("GMT"));
            httpHeaders.add("If-Modified-Since", rfc_2822_date.format(pModifiedSince));
        }
        try {
            // User-Agent carries versionCode here; when the package lookup fails, the same format
            // is kept with a placeholder text.
            httpHeaders.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s",
                    mContext.getString(mContext.getApplicationInfo().labelRes),
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    mContext.getResources().getDisplayMetrics().scaledDensity));
        } catch (PackageManager.NameNotFoundException e) {
            httpHeaders.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s",
                    mContext.getString(mContext.getApplicationInfo().labelRes),
                    "Version not found",
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    mContext.getResources().getDisplayMetrics().scaledDensity));
        }
        try {
            // app-version carries versionName, so the numeric code and the name both reach the
            // server.
            httpHeaders.add("app-version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            httpHeaders.add("app-version", "Version not found");
        }
        httpHeaders.add("root-application", Long.toString(pRootApplicationId));
        if (pExtraHeaders != null) {
            for (Map.Entry<String, String> extraHeader : pExtraHeaders.entrySet()) {
                httpHeaders.add(extraHeader.getKey(), extraHeader.getValue());
            }
        }

        return new HttpEntity<>(httpHeaders);
    }

    protected <T> HttpEntity<T> getEntity(T pObject, Environment pEnvironment,
            MediaType pMediaType) {
        return getEntity(pObject, pEnvironment, null, null, pMediaType, null);
    }

    protected <T> HttpEntity<T> getEntity(T pObject, Environment pEnvironment,
            Date pModifiedSince, List<MediaType> pMediaTypes, MediaType pMediaType,
            Map<String, String> pExtraHeaders) {
        return getEntity(pObject, pEnvironment.getUser().getMnemonic(), pEnvironment.getPassword(),
                pEnvironment.getRootApplication(), pModifiedSince, pMediaTypes, pMediaType,
                pExtraHeaders);
    }

    /**
     * Body variant of the header builder: Accept and Content-Type are set only when given,
     * Connection is not set, and the User-Agent carries versionName instead of versionCode.
     */
    protected <T> HttpEntity<T> getEntity(T pObject, String pUser, String pPassword,
            Long pRootApplicationId, Date pModifiedSince, List<MediaType> pMediaTypes,
            MediaType pMediaType,
            Map<String, String> pExtraHeaders) {
        final HttpHeaders httpHeaders = new HttpHeaders();
        if (pMediaTypes != null) {
            httpHeaders.setAccept(pMediaTypes);
        }
        if (pMediaType != null) {
            httpHeaders.setContentType(pMediaType);
        }
        httpHeaders.add("Encoding", "UTF-8");
        final Locale locale = mContext.getResources()
                .getConfiguration().locale;
        httpHeaders.add("Accept-Language", locale.getLanguage());
        final byte[] bytes = Base64.encode(String.format("%s:%s", pUser, pPassword).getBytes(), Base64.NO_WRAP);
        httpHeaders.add("Authorization", String.format("Basic %s", new String(bytes)));
        if (pModifiedSince != null) {
            SimpleDateFormat rfc_2822_date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                    Locale.ENGLISH);
            rfc_2822_date.setTimeZone(TimeZone.getTimeZone("GMT"));
            httpHeaders.add("If-Modified-Since", rfc_2822_date.format(pModifiedSince));
        }
        try {
            httpHeaders.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s",
                    mContext.getString(mContext.getApplicationInfo().labelRes),
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    mContext.getResources().getDisplayMetrics().scaledDensity));
        } catch (PackageManager.NameNotFoundException e) {
            httpHeaders.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s",
                    mContext.getString(mContext.getApplicationInfo().labelRes),
                    "Version not found",
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    mContext.getResources().getDisplayMetrics().scaledDensity));
        }
        try {
            httpHeaders.add("app-version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            httpHeaders.add("app-version", "Version not found");
        }
        httpHeaders.add("root-application", Long.toString(pRootApplicationId));
        if (pExtraHeaders != null) {
            for (Map.Entry<String, String> extraHeader : pExtraHeaders.entrySet()) {
                httpHeaders.add(extraHeader.getKey(), extraHeader.getValue());
            }
        }

        return new HttpEntity<>(pObject, httpHeaders);
    }

    private boolean isRedirect(int pStatus) {
        return pStatus >= 300 && pStatus <= 399;
    }

    /**
     * Runs pMethod and turns chosen HTTP error statuses into dedicated exceptions; any other
     * status rethrows the original exception, and failures that are not HttpStatusCodeException
     * pass through untouched.
     */
    protected <T> T tryThis(RestMethod<T> pMethod) throws DaoException {
        try {
            return pMethod.execute();
        } catch (HttpStatusCodeException e) {
            switch (e.getStatusCode()) {

                // 409 maps to DisableException, 410 to UpdateException, 401 to LoginException and
                // 421 to ResetException, as in the login calls, where 423 is a locked account.
                case CONFLICT:
                    throw new DisableException(e);
                case GONE:
                    throw new UpdateException(e);
                case UNAUTHORIZED:
                    throw new LoginException(e);
                case DESTINATION_LOCKED:
                    throw new ResetException(e);
                default:
                    throw e;
            }
        }
    }
}
