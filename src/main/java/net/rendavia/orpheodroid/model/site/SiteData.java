/*
 * Loads a site's points of interest from an XML file supplied by the site configuration and keeps
 * them in an ordered list plus a code-to-position index. load() resets both, parses the file,
 * takes the first Route whose Label equals the configured language, and builds a Poi per POI
 * element, typed by the media tag it carries, with optional AR placement, up to four info codes
 * and a parent link for manually chained POIs. After parsing, chained children are attached to
 * their parents, and POIs named by info codes get an info type. Audio POIs also get list and
 * cover-flow thumbnails written beside the audio file from an embedded ID3 picture. Lookups, root
 * listing and previous/next navigation all rely on the list order and the index that addPoi keeps
 * in step.
 */
package net.rendavia.orpheodroid.model.site;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.metaio.unifeye.ndk.Vector3d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.rendavia.orpheodroid.model.ARextension;
import net.rendavia.orpheodroid.model.AudioPoi;
import net.rendavia.orpheodroid.model.EmptyPoi;
import net.rendavia.orpheodroid.model.GamePoi;
import net.rendavia.orpheodroid.model.HtmlPoi;
import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.Poi;
import net.rendavia.orpheodroid.model.TextPoi;
import net.rendavia.orpheodroid.model.VideoPoi;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uses the loading and loaded flags inherited from Model to report the state of load().
 */
public class SiteData extends Model {

	/**
	 * Supplies the XML stream, the language used to pick a route, the site id passed to each Poi,
	 * and file paths for media and thumbnails.
	 */
	private SiteConf mConf;
	/**
	 * POIs in the order their POI elements appear in the chosen route; previous/next navigation
	 * follows this order.
	 */
	private List<Poi> mPois;
	/**
	 * Maps a POI code to its position in mPois; the first POI seen with a code keeps its slot and
	 * later ones are dropped.
	 */
	private Map<Integer, Integer> mPoisMap;// to avoid duplicates
	/**
	 * ID3 reader, created on the first audio POI that needs thumbnails and reused for the rest.
	 */
	private MyID3 mID3;

	private static final String TAG = "SiteData";

	/**
	 * Nothing is parsed here; the POI list stays empty until load() runs.
	 */
	public SiteData(SiteConf conf) {
		mConf = conf;
		mPois = new ArrayList<Poi>();
		mPoisMap = new HashMap<Integer, Integer>();
		mID3 = null;
	}

	/**
	 * Clears the list and the index together, so no index entry is left pointing into an emptied
	 * list.
	 */
	public void invalidate() {
		super.invalidate();
		mPois.clear();
		mPoisMap.clear();
		setLoaded(false);
	}

	/**
	 * On any exception both flags end false and the exception is rethrown to the caller; on
	 * success loading is false and loaded is true.
	 */
	public void load() throws Exception {
		setLoading(true);
		// A new list is assigned rather than the old one cleared, so a list handed out earlier by
		// getPois keeps its old contents.
		mPois = new ArrayList<Poi>();
		// The index must be emptied with the list, since its values are positions in the list just
		// replaced.
		mPoisMap.clear();
		try {
			processOrpheoFile();
		} catch (Exception e) {
			setLoading(false);
			setLoaded(false);
			throw e;
		}
		setLoading(false);
		setLoaded(true);
	}

	/**
	 * If the configuration gives no stream, nothing is parsed and the info-code pass runs over an
	 * empty list, so load() succeeds with no POIs.
	 */
	private void processOrpheoFile() throws Exception {
		InputStream orpheoStream = mConf.resourceInputStream(mConf.getOrpheoFilename(), "./");
		// Parent/child code pairs are only recorded here and resolved after the route is read,
		// because a parent may appear after its child in the file.
		List<Map<String, Integer>> chainingList = new ArrayList<Map<String, Integer>>();

		if (orpheoStream != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();

				Document dom = builder.parse(orpheoStream);

				// Get POIs description
				Element map = (Element) dom.getElementsByTagName("Map").item(0);

				// Iterate over POIs description
				NodeList items = map.getElementsByTagName("Item");
				// Item elements are addressed later by position, using each POI's Index value.
				Log.v(TAG, "#items :" +items.getLength());
				// Iterate Routes and pickup the one with locale language
				NodeList routeList = dom.getElementsByTagName("Route");
				// Only the first route whose Label matches is processed; the break after its POIs
				// ends the search, and a route without a Label is skipped.
				for (int i = 0; i < routeList.getLength(); i++) {
					Element route = (Element) routeList.item(i);
					NodeList labelList = route.getElementsByTagName("Label");
					if (labelList.getLength() > 0) {
						Element label = (Element) labelList.item(0);
						// Exact, case-sensitive string comparison with the configured language.
						if (XMLUtils.getNodeValue(label).equals(mConf.getLanguage())) {
							NodeList poiList = route.getElementsByTagName("POI");
							for (int j = 0; j < poiList.getLength(); j++) {
								Element poi = (Element) poiList.item(j);
								Element index = (Element) poi.getElementsByTagName("Index").item(0);
								// Index is a position in the Map's Item list, not a code; the Code
								// of that Item becomes the POI code, so POIs in different routes
								// can share items.
								int poiIndex = Integer.decode(index.getFirstChild().getNodeValue());
								Element item = (Element) items.item(poiIndex);
								// no point label in orpheo file
								String poiLabel = null;

								// Plugin codes
								int poiCode = Integer.decode(item.getElementsByTagName("Code").item(0).getFirstChild().getNodeValue());
								Element title = (Element) poi.getElementsByTagName("Title").item(0);
								String poiTitle = XMLUtils.getNodeValue(title);
								// A POI is a root unless its ManualChaining text is exactly
								// "Enabled".
								boolean poiIsRoot = true;
								Element manualChaining = (Element) poi.getElementsByTagName("ManualChaining").item(0);
								if (manualChaining != null) {
									poiIsRoot = !XMLUtils.getNodeValue(manualChaining).equals("Enabled");
								}
								// Hidden only when HiddenFromUser text is exactly "Enabled";
								// hidden POIs are still added and navigable but left out of
								// getRootPois.
								boolean poiHiddenFromUser = false;
								Element hidden = (Element) poi.getElementsByTagName("HiddenFromUser").item(0);
								if (hidden != null) {
									poiHiddenFromUser = XMLUtils.getNodeValue(hidden).equals("Enabled");
								}
								
								// Process AR info
								ARextension poiARextension = null;
								// An ARextension is created whenever an AR element exists, even if
								// it holds neither Marker nor Model, in which case its fields stay
								// unset.
								Element ar = (Element) poi.getElementsByTagName("AR").item(0);
								if (ar != null) {
									poiARextension = new ARextension();
									Element marker = (Element) ar.getElementsByTagName("Marker").item(0);
									Element model = (Element) ar.getElementsByTagName("Model").item(0);
									if (marker != null) {
										Element markerType = (Element) ar.getElementsByTagName("Marker").item(0);
										Element markerMatrixID = (Element) ar.getElementsByTagName("MatrixID").item(0);
										Element markerImage = (Element) ar.getElementsByTagName("Image").item(0);
										// The marker's tracking data file, named by its Name element
										poiARextension.markerType = XMLUtils.getNodeValue((Element) markerType.getElementsByTagName("Name").item(0));
										poiARextension.markerMatrixID = XMLUtils.getNodeValue(markerMatrixID);
										// 2D tracker pattern marker image
										if (markerImage != null) {
											Element markerImageName = (Element) markerImage.getElementsByTagName("Name").item(0);
											Element markerImagePath = (Element) markerImage.getElementsByTagName("Relative").item(0);
											poiARextension.markerName = XMLUtils.getNodeValue(markerImageName);
											poiARextension.markerPath = XMLUtils.getNodeValue(markerImagePath);
										} 
									}
									if (model != null) {
										Element modelName = (Element) model.getElementsByTagName("Name").item(0);
										Element modelRelativePath = (Element) model.getElementsByTagName("Relative").item(0);
										Element modelTranslation = (Element) model.getElementsByTagName("Translation").item(0);
										Element modelScale = (Element) model.getElementsByTagName("Scale").item(0);
										Element modelRotation = (Element) model.getElementsByTagName("Rotation").item(0);
										poiARextension.modelName = XMLUtils.getNodeValue(modelName);
										poiARextension.modelRelativePath = XMLUtils.getNodeValue(modelRelativePath);
										if (modelTranslation != null) {
											Element xT = (Element) modelTranslation.getElementsByTagName("X").item(0);
											Element yT = (Element) modelTranslation.getElementsByTagName("Y").item(0);
											Element zT = (Element) modelTranslation.getElementsByTagName("Z").item(0);
											// Each axis is parsed with Float.valueOf, so
											// non-numeric text throws NumberFormatException and
											// aborts the whole load.
											poiARextension.modelTranslation = new Vector3d(Float.valueOf(XMLUtils.getNodeValue(xT)).floatValue(), Float.valueOf(XMLUtils.getNodeValue(yT)).floatValue(), Float.valueOf(XMLUtils.getNodeValue(zT)).floatValue());
										}
										if (modelScale != null) {
											Element xS = (Element) modelScale.getElementsByTagName("X").item(0);
											Element yS = (Element) modelScale.getElementsByTagName("Y").item(0);
											Element zS = (Element) modelScale.getElementsByTagName("Z").item(0);
											poiARextension.modelScale = new Vector3d(Float.valueOf(XMLUtils.getNodeValue(xS)).floatValue(), Float.valueOf(XMLUtils.getNodeValue(yS)).floatValue(), Float.valueOf(XMLUtils.getNodeValue(zS)).floatValue());
										}
										if (modelRotation != null) {
											Element xR = (Element) modelRotation.getElementsByTagName("X").item(0);
											Element yR = (Element) modelRotation.getElementsByTagName("Y").item(0);
											Element zR = (Element) modelRotation.getElementsByTagName("Z").item(0);
											poiARextension.modelRotation = new Vector3d(Float.valueOf(XMLUtils.getNodeValue(xR)).floatValue(), Float.valueOf(XMLUtils.getNodeValue(yR)).floatValue(), Float.valueOf(XMLUtils.getNodeValue(zR)).floatValue());
										}
									}
								}
								
								// POI REF INFO	
								int poiCodeInfo0;
								// INVALID_CODEINFO marks an absent InfoPOI_N tag, and the post-processing pass
								// skips that value.
								Element codeInfoPOI = (Element) poi.getElementsByTagName("InfoPOI_0").item(0);
								// Integer.decode accepts decimal, hex with a 0x or # prefix, and
								// octal with a leading zero.
								if (codeInfoPOI != null) {
									poiCodeInfo0 = Integer.decode(codeInfoPOI.getFirstChild().getNodeValue());
								}
								else {poiCodeInfo0 = Poi.INVALID_CODEINFO;}
								int poiCodeInfo1;
								codeInfoPOI = (Element) poi.getElementsByTagName("InfoPOI_1").item(0);
								if (codeInfoPOI != null) {
									poiCodeInfo1 = Integer.decode(codeInfoPOI.getFirstChild().getNodeValue());
								}
								else {poiCodeInfo1 = Poi.INVALID_CODEINFO;}
								int poiCodeInfo2;
								codeInfoPOI = (Element) poi.getElementsByTagName("InfoPOI_2").item(0);
								if (codeInfoPOI != null) {
									poiCodeInfo2 = Integer.decode(codeInfoPOI.getFirstChild().getNodeValue());
								}
								else {poiCodeInfo2 = Poi.INVALID_CODEINFO;}
								int poiCodeInfo3;
								codeInfoPOI = (Element) poi.getElementsByTagName("InfoPOI_3").item(0);
								if (codeInfoPOI != null) {
									poiCodeInfo3 = Integer.decode(codeInfoPOI.getFirstChild().getNodeValue());
								}
								else {poiCodeInfo3 = Poi.INVALID_CODEINFO;}

								// A pair is recorded only for a non-root POI with a
								// ChainingPOICode; a non-root POI without one gets no parent and
								// also does not appear in getRootPois.
								if (!poiIsRoot) {
									Element chainingCode = (Element) poi.getElementsByTagName("ChainingPOICode").item(0);
									if (chainingCode != null) {
										Integer parentCode = Integer.decode(chainingCode.getFirstChild().getNodeValue());
										Map<String, Integer> chainingMap = new HashMap<String, Integer>();
										chainingMap.put("parentCode", parentCode);
										chainingMap.put("childCode", poiCode);
										chainingList.add(chainingMap);
									}
								}
								Poi newPoi = null;
								// Process audio desc tags
								NodeList child = poi.getElementsByTagName("Audio");
								// Media tags are tested in the order Audio, Video, Text, HTML,
								// Game and each match overwrites newPoi, so a POI carrying both
								// Audio and Text ends up a TextPoi.
								if (child.getLength() > 0) {
									Element audio = (Element) child.item(0);
									Element name = (Element) audio.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) audio.getElementsByTagName("Relative").item(0);
									String poiAudioFilename = XMLUtils.getNodeValue(name);
									// Windows-style separators in the stored relative path are
									// turned into forward slashes.
									String poiAudioRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									AudioPoi audioPoi = new AudioPoi(mConf.getID(), poiCode, poiTitle, poiLabel, poiAudioFilename, poiAudioRelativePath, poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2, poiCodeInfo3, poiARextension);
									newPoi = audioPoi;
									// Thumbnail generation runs during parsing, so this file I/O
									// happens inside load() and slows it by one ID3 read per audio
									// POI lacking thumbnails.
									postProcessAudioPoi(audioPoi);
								}
								
								// Process video desc tags
								child = poi.getElementsByTagName("Video");
								if (child.getLength() > 0) {
									Element video = (Element) child.item(0);
									Element name = (Element) video.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) video.getElementsByTagName("Relative").item(0);
									String poiVideoFilename = XMLUtils.getNodeValue(name);
									String poiVideoRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									VideoPoi videoPoi = new VideoPoi(mConf.getID(), poiCode, poiTitle, poiLabel, poiVideoFilename, poiVideoRelativePath, poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2, poiCodeInfo3, poiARextension);
									newPoi = videoPoi;
								}
								
								
								// Process text desc tags
								child = poi.getElementsByTagName("Text");
								if (child.getLength() > 0) {
									Element text = (Element) child.item(0);
									Element name = (Element) text.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) text.getElementsByTagName("Relative").item(0);
									String poiTextFilename = XMLUtils.getNodeValue(name);
									String poiTextRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new TextPoi(mConf.getID(), poiCode, poiTitle, poiLabel, poiTextFilename, poiTextRelativePath, poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2, poiCodeInfo3, poiARextension);
								}
								
								// Process HTML page desc tags
								child = poi.getElementsByTagName("HTML");
								if (child.getLength() > 0) {
									Element html = (Element) child.item(0);
									Element name = (Element) html.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) html.getElementsByTagName("Relative").item(0);
									String poiHTMLFilename = XMLUtils.getNodeValue(name);
									String poiHTMLRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new HtmlPoi(mConf.getID(), poiCode, poiTitle, poiLabel, poiHTMLFilename, poiHTMLRelativePath, poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2, poiCodeInfo3, poiARextension);
								}
								
								// Process Game POI desc tags
								child = poi.getElementsByTagName("Game");
								if (child.getLength() > 0) {
									Element game = (Element) child.item(0);
									Element name = (Element) game.getElementsByTagName("Name").item(0);
									Element relativePath = (Element) game.getElementsByTagName("Relative").item(0);
									String poiGameFilename = XMLUtils.getNodeValue(name);
									String poiGameRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
									newPoi = new GamePoi(mConf.getID(), poiCode, poiTitle, poiLabel, poiGameFilename, poiGameRelativePath, poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2, poiCodeInfo3, poiARextension);
								}
								
								// A POI with none of the five media tags still becomes an entry,
								// without label, filename or path.
								if (newPoi == null) {
									// POI empty
									newPoi = new EmptyPoi(mConf.getID(), poiCode, poiTitle, poiIsRoot, poiHiddenFromUser, poiCodeInfo0, poiCodeInfo1, poiCodeInfo2, poiCodeInfo3, poiARextension);
								}
								
								// List thumbnail
								child = poi.getElementsByTagName("ThumbnailListImage");
								if (child.getLength() > 0) {
									Element thumbnailListImage = (Element) child.item(0);
									// Only the Name of the thumbnail is stored; its Relative path
									// is not read here.
									newPoi.setImageFilename(XMLUtils.getNodeValue((Element) thumbnailListImage.getElementsByTagName("Name").item(0)));
								}
								// A POI whose code is already in the index is silently discarded.
								addPoi(newPoi);
							}
							break; // exit routes loop
						}
					}
				}

				// Post process childs fields
				for (Map<String, Integer> chaining : chainingList) {
					Integer parentCode = chaining.get("parentCode");
					Integer childCode = chaining.get("childCode");
					Poi parentPoi = getPoi(parentCode);
					Poi childPoi = getPoi(childCode);
					if ((parentPoi != null) && (childPoi != null)) {
						parentPoi.addChild(childPoi);
					}
				}

			} catch (Exception e) {
				throw e;
			} finally {
				// Closes the stream whether parsing succeeded or threw.
				orpheoStream.close();
			}
		}
		
		// POst process POI array for INFO_X coding
		for (Poi poi: mPois) {
			// Marks each POI referred to through InfoPOI_0 to InfoPOI_2; for example, InfoPOI_1 =
			// 7 gives the POI with code 7 the type CODEINFO_1, and a POI referred to several times
			// keeps the last type set.
			if (poi.getCodeInfo0()!=Poi.INVALID_CODEINFO) {
				Integer poiIndex = mPoisMap.get(poi.getCodeInfo0());
				if (poiIndex!=null)
					mPois.get(poiIndex).setCodeInfoType(Poi.CodeInfoType.CODEINFO_0);
			}
			if (poi.getCodeInfo1()!=Poi.INVALID_CODEINFO) {
				Integer poiIndex = mPoisMap.get(poi.getCodeInfo1());
				if (poiIndex!=null)
					mPois.get(poiIndex).setCodeInfoType(Poi.CodeInfoType.CODEINFO_1);
			}
			if (poi.getCodeInfo2()!=Poi.INVALID_CODEINFO) {
				Integer poiIndex = mPoisMap.get(poi.getCodeInfo2());
				if (poiIndex!=null)
					mPois.get(poiIndex).setCodeInfoType(Poi.CodeInfoType.CODEINFO_2);
			}
		}
	}

	/**
	 * Moves the list and cover-flow images named in the POI element next to the video file,
	 * renamed with fixed suffixes; a failed rename is only logged.
	 */
	private void postProcessVideoPoi(VideoPoi videoPoi, Element poi) {
		NodeList childThumbnail = poi.getElementsByTagName("ThumbnailListImage");
		NodeList childCoverflow = poi.getElementsByTagName("CoverflowImage");
		if (childThumbnail.getLength() > 0) {
			Element thumbnailListImage = (Element) childThumbnail.item(0);
			Element name = (Element) thumbnailListImage.getElementsByTagName("Name").item(0);
			Element relativePath = (Element) thumbnailListImage.getElementsByTagName("Relative").item(0);
			String thumbnailListImageFilename = XMLUtils.getNodeValue(name);
			String thumbnailListImageRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");

			File listThumbnailFileSrc = new File(mConf.getSiteDirString() + thumbnailListImageRelativePath + thumbnailListImageFilename);
			File listThumbnailFileDst = new File(mConf.getSiteDirString() + videoPoi.getRelativePath() + videoPoi.getFilename() + "_listthumbnail.png");
			// Creates the destination folder first, since renameTo does not create missing
			// directories.
			listThumbnailFileDst.getParentFile().mkdirs();
			if (!listThumbnailFileSrc.renameTo(listThumbnailFileDst)) {
				Log.e(TAG, "Error during moving file " + listThumbnailFileSrc.getAbsolutePath() + " to " + listThumbnailFileDst.getAbsolutePath());
			}
		}

		if (childCoverflow.getLength() > 0) {
			Element coverflowImage = (Element) childCoverflow.item(0);
			Element name = (Element) coverflowImage.getElementsByTagName("Name").item(0);
			Element relativePath = (Element) coverflowImage.getElementsByTagName("Relative").item(0);
			String coverflowImageFilename = XMLUtils.getNodeValue(name);
			String coverflowImageRelativePath = XMLUtils.getNodeValue(relativePath).replace("\\", "/");
			File coverflowImageFileSrc = new File(mConf.getSiteDirString() + coverflowImageRelativePath + coverflowImageFilename);
			File coverflowImageFileDst = new File(mConf.getSiteDirString() + videoPoi.getRelativePath() + videoPoi.getFilename() + "_coverflowthumbnail.png");
			coverflowImageFileDst.getParentFile().mkdirs();
			if (!coverflowImageFileSrc.renameTo(coverflowImageFileDst)) {
				Log.e(TAG, "Error during moving file " + coverflowImageFileSrc.getAbsolutePath() + " to " + coverflowImageFileDst.getAbsolutePath());
			}
		}
	}

	/**
	 * Builds the two thumbnails from the first picture embedded in the audio file's ID3 tags,
	 * writing them beside the audio file.
	 */
	private void postProcessAudioPoi(AudioPoi audioPoi) {
		// Create thumbnails from the ID3 embedded picture if missing
		String audioFilename = mConf.resourceFilePath(audioPoi);
		File oSourceFile = new File(audioFilename);
		File listThumbnailFile = new File(audioFilename + "_listThumbnail.png");
		File coverFlowThumbnailFile = new File(audioFilename + "_coverFlowThumbnail.png");

		// Work is skipped only when both thumbnails already exist; if either is missing both are
		// rewritten.
		if (!listThumbnailFile.exists() || !coverFlowThumbnailFile.exists()) {
			if (mID3 == null) {
				mID3 = new MyID3();
			}

			MusicMetadataSet src_set;
			try {
				// A read failure logs a warning and returns without thumbnails; the POI itself is
				// still added.
				src_set = mID3.read(oSourceFile);
			} catch (Exception e) {
				Log.w(TAG, "Cannot post-process file : " + audioFilename);
				return;
			}

			if (src_set != null) {
				Vector pictures = null;
				// The ID3v2 picture list is preferred; ID3v1 is used only when no v2 data was
				// recovered.
				if (src_set.id3v2Clean == null) {
					Log.v(TAG, "Cannot recover id3v2 format: " + audioFilename);
					if (src_set.id3v1Clean != null) {
						pictures = src_set.id3v1Clean.getPictureList();
					} else {
						Log.v(TAG, "Cannot recover id3v1 format: " + audioFilename);
					}
				} else {
					pictures = src_set.id3v2Clean.getPictureList();
				}

				if (pictures != null && !pictures.isEmpty()) {
					// Only the first embedded picture is used.
					ImageData imgData = (ImageData) pictures.get(0);
					Bitmap bmp = BitmapFactory.decodeByteArray(imgData.imageData, 0, imgData.imageData.length);
					Bitmap miniBmp;

					float w = bmp.getWidth();
					float h = bmp.getHeight();
					float xRatio = 1.0f;
					float yRatio = 1.0f;
					// The longer side keeps ratio 1 so the aspect is preserved: a 200x100 picture
					// gives yRatio 0.5, a list thumbnail of 64x32 and a cover-flow image of
					// 690x240; a 100x200 one gives xRatio 0.5, 32x64 and 345x480.
					if (w >= h) {
						yRatio = h / w;
					} else {
						xRatio = w / h;
					}
					// First create thumbnails for list view
					int listThumbnailWidth = (int) (64.0f * xRatio);
					int listThumbnailHeight = (int) (64.0f * yRatio);
					// Filtering is off for the small list image and on for the larger cover-flow
					// image.
					miniBmp = Bitmap.createScaledBitmap(bmp, listThumbnailWidth, listThumbnailHeight, false);
					FileOutputStream outListThumbnail;
					try {
						outListThumbnail = new FileOutputStream(audioFilename + "_listThumbnail.png");
						miniBmp.compress(Bitmap.CompressFormat.PNG, 90, outListThumbnail);
						outListThumbnail.close();
						Log.v(TAG, "Created list thumbnail file : " + audioFilename + "_listThumbnail.png");
					} catch (IOException e) {
						Log.v(TAG, "Cannot create list thumbnail file : " + audioFilename);
					}
					// Releases the scaled bitmap's pixel memory before the next, larger bitmap is
					// made.
					miniBmp.recycle();

					// Then create thumbnails for cover flow view
					int coverFlowThumbnailWidth = (int) (690.0f * xRatio);
					int coverFlowThumbnailHeight = (int) (480.0f * yRatio);
					miniBmp = Bitmap.createScaledBitmap(bmp, coverFlowThumbnailWidth, coverFlowThumbnailHeight, true);
					FileOutputStream outCoverFlowThumbnail;
					try {
						outCoverFlowThumbnail = new FileOutputStream(audioFilename + "_coverFlowThumbnail.png");
						miniBmp.compress(Bitmap.CompressFormat.PNG, 95, outCoverFlowThumbnail);
						outCoverFlowThumbnail.close();
					} catch (IOException e) {
						Log.v(TAG, "Cannot create coverflow thumbnail file : " + audioFilename);
					}
					miniBmp.recycle();

					// The source bitmap is kept until both sizes are made and is released only
					// then.
					bmp.recycle();
				}
			}
			// Requests a collection after the bitmap work, outside the picture check, so it runs
			// whenever thumbnails were attempted.
			System.gc();
		}
	}

	/**
	 * Returns null for an unknown code; the size check keeps an index entry that is out of range
	 * from throwing.
	 */
	public Poi getPoi(int code) {
		Poi p = null;
		Integer poiCode = new Integer(code);
		Integer poiIndex = mPoisMap.get(poiCode);
		if ((poiIndex != null) && (poiIndex.intValue() < mPois.size())) {
			p = mPois.get(poiIndex);
		}
		return p;
	}

	/**
	 * Returns the live list, so callers see the list replaced on the next load() and cleared by
	 * invalidate().
	 */
	public List<Poi> getPois() {
		return mPois;
	}

	/**
	 * Builds a new list of the root POIs that are not hidden, in file order; changes to it do not
	 * affect mPois.
	 */
	public ArrayList<Poi> getRootPois() {
		ArrayList<Poi> res = new ArrayList<Poi>(mPois.size());
		for (Poi p : mPois) {
			if (p.isRoot() && !p.isHidden()) {
				res.add(p);
			}
		}
		return res;
	}

	/**
	 * The index stored is the list size before the add, which is exactly the slot the POI lands
	 * in, keeping map and list in step.
	 */
	private void addPoi(Poi poi) {
		Integer poiCode = new Integer(poi.getCode());
		Integer poiIndex = new Integer(mPois.size());
		if (!mPoisMap.containsKey(poiCode)) {
			mPoisMap.put(poiCode, poiIndex);
			mPois.add(poi);
		}
	}

	/**
	 * Returns the POI just before the given one in list order; null for the first POI or an
	 * unknown code.
	 */
	public Poi getPreviousPoi(int code) {
		Poi p = null;
		Integer poiCode = new Integer(code);
		Integer poiIndex = mPoisMap.get(poiCode);
		if (poiIndex != null && --poiIndex >= 0 && mPois.size() > poiIndex) {
			p = mPois.get(poiIndex);
		}
		return p;
	}

	public Poi getNextPoi(int code) {
		Poi p = null;
		Integer poiCode = new Integer(code);
		Integer poiIndex = mPoisMap.get(poiCode);
		// Returns the POI just after the given one; null for the last POI or an unknown code.
		if (poiIndex != null && ++poiIndex >= 0 && mPois.size() > poiIndex) {
			p = mPois.get(poiIndex);
		}
		return p;
	}
	
	/**
	 * Walks backwards one POI at a time, skipping non-audio ones, and returns null once the start
	 * of the list is passed; for example, from a POI at position 3 with audio only at 0, positions
	 * 2, 1, 0 are visited.
	 */
	public Poi getPreviousAudioPoi(int code) {
		Poi result;
		do {
			result = getPreviousPoi(code);
			if (result instanceof AudioPoi)
				return result;
			if (result != null)
				code = result.getCode();
		} while (result != null);
		return null;
	}

	/**
	 * Same walk as getPreviousAudioPoi but forward, ending with null after the last POI.
	 */
	public Poi getNextAudioPoi(int code) {
		Poi result;
		do {
			result = getNextPoi(code);
			if (result instanceof AudioPoi)
				return result;
			if (result != null)
				code = result.getCode();
		} while (result != null);
		return null;
	}		
}
