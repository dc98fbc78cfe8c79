/*
 * Moves enclosure file contents between the REST server and the app's private storage, then saves
 * the bean through the SQL enclosure DAO. Each transfer runs inside a RestMethod handed to
 * tryThis. Inside, it builds a URL from the environment and a path template, runs a RestTemplate
 * exchange, copies the byte body into a random UUID-named file opened with openFileOutput, sets
 * the bean's link and uploaded flag, and calls the SQL DAO's update. All four transfer methods
 * return early once the uploaded flag is true, so a saved flag stops any further transfer. The
 * generic find, create, update and delete are not supported here.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.widget.ImageView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.EnclosureDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.TLSSimpleClientHttpRequestFactory;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class EnclosureDaoImpl extends AbstractDao implements EnclosureDao {

	private static final String TAG = "fr.raldario";

	public EnclosureDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public EnclosureBeans find(Environment pEnvironment, String pId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EnclosureBeans create(Environment pEnvironment, EnclosureBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public EnclosureBeans update(Environment pEnvironment, EnclosureBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Environment pEnvironment, EnclosureBeans pBean) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Skips enclosures already flagged or with no server key. A server key is needed to fill
	 * {stringPK}.
	 */
	public void download(final Environment pEnvironment,
			final EnclosureBeans pEnclosure) throws DaoException {
		if (pEnclosure.isUploaded()) {
			return;
		}
		if (pEnclosure.getServerPK() == null) {
			return;
		}
		tryThis(new RestMethod<EnclosureBeans>() {

			@Override
			public EnclosureBeans execute() throws DaoException {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("stringPK", pEnclosure.getServerPK());
				String url = getUrl(pEnvironment, "enclosure/file/{stringPK}");
				HttpEntity entity = getEntity(pEnvironment,
						Collections
								.singletonList(MediaType.APPLICATION_OCTET_STREAM));
				RestTemplate template = getTemplate(pEnvironment);
				ResponseEntity<byte[]> responseEntity = template.exchange(url,
						HttpMethod.GET, entity, byte[].class, map);

				// Without an original name there is no extension to build a file name from. The
				// fetched bytes are dropped, and the bean is flagged and saved with its link
				// unchanged.
				if (pEnclosure.getOriginalFileName() == null) {
					pEnclosure.setUploaded(true);
					return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext)
							.update(pEnvironment, pEnclosure);
				} else {
					InputStream in = null;
					FileOutputStream out = null;
					// The extension is whatever follows the last dot. For "report.v2.pdf",
					// lastIndexOf gives 9, so the extension is "pdf". For a name with no dot,
					// lastIndexOf gives -1 and substring(0) keeps the whole name, so "README"
					// produces "<uuid>.README".
					String extension = pEnclosure.getOriginalFileName()
							.substring(
									pEnclosure.getOriginalFileName()
											.lastIndexOf('.') + 1);
					String fileName = String.format("%s.%s", UUID.randomUUID()
							.toString(), extension);
					try {
						// With no body, link and flag stay as they were, and the unchanged bean is
						// still saved below.
						if (responseEntity.hasBody()) {
							in = new ByteArrayInputStream(
									responseEntity.getBody());
							out = mContext.openFileOutput(fileName,
									Context.MODE_PRIVATE);
							// The bytes are copied in 1024-byte chunks. A 2500-byte body is
							// written as 1024, 1024, then 452 bytes.
							byte[] buffer = new byte[1024];
							int length = 0;
							while ((length = in.read(buffer)) != -1) {
								out.write(buffer, 0, length);
							}
							// Link and flag are set only once a body is copied. If an IOException
							// is raised they keep their old values and the bean is not saved.
							pEnclosure.setLink(fileName);
							pEnclosure.setUploaded(true);
						}
					} catch (IOException e) {
						throw new DaoException(e);
					} finally {
						// Each stream is closed in its own try, so a close failure on one still
						// lets the other close. Close errors are ignored, so they never replace
						// the DaoException or the returned result.
						try {
							if (in != null) {
								in.close();
							}
						} catch (IOException e) {

						}
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {

						}
					}
					return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext)
							.update(pEnvironment, pEnclosure);
				}
			}

		});
	}

	/**
	 * Asks the server for a resized image. Unlike the file download, there is no server-key check,
	 * and the local file is always named with a .jpg extension.
	 */
	public void downloadImage(final Environment pEnvironment,
			final EnclosureBeans pEnclosure, final ImageView pImageView)
			throws DaoException {
		if (pEnclosure.isUploaded()) {
			return;
		}
		tryThis(new RestMethod<EnclosureBeans>() {

			@Override
			public EnclosureBeans execute() throws DaoException {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("stringPK", pEnclosure.getServerPK());
				// Width and height are read when the request runs. An ImageView reports 0 for both
				// before it has been laid out.
				map.put("width", pImageView.getWidth());
				map.put("height", pImageView.getHeight());
				String url = getUrl(pEnvironment,
						"enclosure/image/{stringPK}?width={width}&height={height}");
				HttpEntity entity = getEntity(pEnvironment,
						Collections
								.singletonList(MediaType.APPLICATION_OCTET_STREAM));
				RestTemplate template = getTemplate(pEnvironment);
				ResponseEntity<byte[]> responseEntity = template.exchange(url,
						HttpMethod.GET, entity, byte[].class, map);
				InputStream in = null;
				FileOutputStream out = null;
				String fileName = String.format("%s.jpg", UUID.randomUUID()
						.toString());
				try {
					in = new ByteArrayInputStream(responseEntity.getBody());
					out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
					byte[] buffer = new byte[1024];
					int length = 0;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
					pEnclosure.setLink(fileName);
					pEnclosure.setUploaded(true);
				} catch (IOException e) {
					throw new DaoException(e);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {

					}
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {

					}
				}
				// Saving persists the new link and flag, so later calls return early.
				return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext)
						.update(pEnvironment, pEnclosure);
			}

		});

	}

	/**
	 * Fetches the file by the fact's server key rather than the enclosure's. pFact.getEnclosure()
	 * must be non-null, since it is read before any request.
	 */
	public void download(final Environment pEnvironment, final FactBeans pFact)
			throws DaoException {
		if (pFact.getEnclosure().isUploaded()) {
			return;
		}
		tryThis(new RestMethod<EnclosureBeans>() {

			@Override
			public EnclosureBeans execute() throws DaoException {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("factPK", pFact.getServerPK());
				String url = getUrl(pEnvironment, "enclosure/file/fact/{factPK}");
				HttpEntity entity = getEntity(pEnvironment,
						Collections
								.singletonList(MediaType.APPLICATION_OCTET_STREAM));
				RestTemplate template = getTemplate(pEnvironment);
				ResponseEntity<byte[]> responseEntity = template.exchange(url,
						HttpMethod.GET, entity, byte[].class, map);
				InputStream in = null;
				FileOutputStream out = null;
				String fileName = String.format("%s.jpg", UUID.randomUUID()
						.toString());
				// With a null body the enclosure keeps its link and flag, but is still passed to
				// the SQL update.
				if (responseEntity.getBody() != null) {
					try {
						in = new ByteArrayInputStream(responseEntity.getBody());
						out = mContext.openFileOutput(fileName,
								Context.MODE_PRIVATE);
						byte[] buffer = new byte[1024];
						int length = 0;
						while ((length = in.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
						pFact.getEnclosure().setLink(fileName);
						pFact.getEnclosure().setUploaded(true);
					} catch (IOException e) {
						throw new DaoException(e);
					} finally {
						try {
							if (in != null) {
								in.close();
							}
						} catch (IOException e) {

						}
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {

						}
					}
				}
				return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext)
						.update(pEnvironment, pFact.getEnclosure());
			}

		});

	}

	/**
	 * Sends the local file named by the bean's link as multipart form data, then saves the bean.
	 * An already-flagged bean is returned as is, with nothing sent and nothing saved.
	 */
	public EnclosureBeans upload(final Environment pEnvironment,
			final EnclosureBeans pEnclosure) throws DaoException {
		if (pEnclosure.isUploaded()) {
			return pEnclosure;
		}
		return tryThis(new RestMethod<EnclosureBeans>() {

			@Override
			public EnclosureBeans execute() throws DaoException {
				String url = getUrl(pEnvironment, "enclosure/file");
				MultiValueMap<String, Object> data = new LinkedMultiValueMap<String, Object>();
				String link = pEnclosure.getLink();
				// With no link there is no file to send. The bean is logged, an exception is
				// recorded to Crashlytics, and the bean is returned without a save.
				if (link == null) {
					Logger.log(LogLevel.ERROR, mContext, pEnvironment, "####### Upload d'un fichier sans nom #######");
					Logger.log(LogLevel.ERROR, mContext, pEnvironment, pEnclosure.toString());
					FirebaseCrashlytics.getInstance().recordException(new NullPointerException());
					return pEnclosure;
				}
				File file = new File(mContext.getFilesDir(), link);
				data.add("file", new FileSystemResource(file));

				// The name is read before the POST so it can be compared with the bean's name once
				// the POST returns.
				String originalFileName = pEnclosure.getOriginalFileName();

				RestTemplate template = getTemplate(pEnvironment);
				// The cast requires the template's factory to be
				// TLSSimpleClientHttpRequestFactory; otherwise a ClassCastException is thrown.
				TLSSimpleClientHttpRequestFactory requestFactory = (TLSSimpleClientHttpRequestFactory) template
						.getRequestFactory();
				// The read timeout is set to 60000 ms for the file POST and set back to
				// RestManager.READ_TIMEOUT once the exchange returns.
				requestFactory
						.setReadTimeout(60000);

				HttpEntity<MultiValueMap<String, Object>> entity = getEntity(
						data, pEnvironment, MediaType.MULTIPART_FORM_DATA);
				template.exchange(url,
						HttpMethod.POST, entity, Void.class);
				requestFactory
						.setReadTimeout(RestManager.READ_TIMEOUT);
				// only flag as uploaded if the file was not renamed meanwhile
				if (originalFileName == null ? pEnclosure.getOriginalFileName() == null
						: originalFileName.equals(pEnclosure.getOriginalFileName())) {
					pEnclosure.setUploaded(true);
				}
				return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext)
						.update(pEnvironment, pEnclosure);
			}

		});
	}

	/**
	 * Gives the base class the generic list response type for enclosures.
	 */
	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<EnclosureBeans>>() {
		};
	}

}
