/*
 * Holds everything the SDK knows about one media item, from titles and keys through playback
 * limits, download progress, DRM license data, reporting URLs, watermark policy, subtitles,
 * chapters and chat settings. Three loaders fill it: the parcel constructor and setForDownload
 * read a download-shaped parcel, setForPlay reads a longer play-shaped parcel, and setByJson
 * parses a JSON document. Each loader reads its source in a fixed order and overwrites only the
 * fields that source carries, so state from an earlier load or setter survives wherever the new
 * source is silent. The getters then hand those fields to the rest of the SDK. copy transfers the
 * state into another instance, rebuilding the chapter and subtitle lists, and toString renders it
 * as a multi-line dump.
 */
package com.bratetix.sdk.media.content;

import android.os.Build;

import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.os.Parcelable;
import com.bratetix.sdk.media.util.KJsonArray;
import com.bratetix.sdk.media.util.KJsonObject;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loaders never reset fields they do not read, so the result depends on call order; for example,
 * setForDownload after setByJson keeps the JSON-only QoE URLs, license values and chat data.
 */
public class BratetixContent {

	/**
	 * Log tag for the field dump written by the parcel constructor.
	 */
	private static final String TAG = BratetixContent.class.getSimpleName();

	/**
	 * BRATETIX_CONTENT is assigned by the no-argument constructor, the parcel constructor and
	 * setForDownload; EXT_DRM_CONTENT only by setByJson or an explicit setContentType call.
	 * setForPlay leaves the type unchanged.
	 */
	public enum ContentType {
		BRATETIX_CONTENT, EXT_DRM_CONTENT
	}

	private ContentType mContentType;

	/**
	 * Filled only by setByJson, from attr.cenc_proxy_url and the first item's drm block; each
	 * stays null, or keeps an earlier value, when its key is absent.
	 */
	private String
			mCencSiteId, mLicenseUrl, mLicenseKey, mLicenseToken;

	/**
	 * True only for instances made by the package-private company constructor.
	 */
	private boolean mSection = false;
	private String mCompany;
	private String
			mCourse, mSubCourse,
			mTeacher, mMediaContentKey,
			mMediaContentKeyMD5, mMediaPackageKey, mChannelKey, mUploadFileKey,
			mThumbnailPath, mOriginThumbnailPath, mScreenShotPath, mAiScriptPath, mDefaultChapterLanguage;
	/**
	 * Rebuilt by setForPlay from a chapter JSON file and deep-copied by copy; setForDownload and
	 * setByJson do not touch it.
	 */
	private List<ChapterInfo> mChapterInfos = new ArrayList<>();
	private String mSynopsis;
	private String mDetailInfoUrl;
	/**
	 * mPlaytime is stored as read by the parcel loaders, but setByJson multiplies play_at by 1000,
	 * so play_at 75 becomes 75000.
	 */
	private int mUriIndex, mPlaytime, mStartAt, mDuration;
	/**
	 * Every loader that sets sizes seeds mReceivedSize and mReceivingSize with the same value;
	 * after that they change independently through their setters.
	 */
	private long mReceivedSize, mReceivingSize, mFileSize;
	/**
	 * Set only by setByJson when attr has invalid_file_size; otherwise it stays false.
	 */
	protected boolean mInvalidFileSize;
	private int mPercent;
	private boolean mVmCheck;
	/**
	 * mLocalMediaUrl comes from file.local_media_url in setByJson only when that key exists, or
	 * from setLocalMediaUrl.
	 */
	private String mMediaUrl,mLocalMediaUrl;
	private int
			mPlaySectionStart, mPlaySectionEnd,
			mRepeatPlaySectionStart, mRepeatPlaySectionEnd,
			mPlaybackLimitDuration;
	private String mPlaybackLimitMessage;
	private boolean mDisablePlayRate;
	private int mSeekableEnd;
	/**
	 * Starts as an empty string and keeps its value through setByJson when caption_style is
	 * missing.
	 */
	private String mCaptionStyle = "";
	private boolean mDownloadComplete;
	private boolean mDownloadError = false;
	private boolean mLoaded;
	/**
	 * The parcel constructor and setForDownload fill these from the parcel; setByJson does not set
	 * them, and isDrm reads the date and the two totals.
	 */
	private int
			mExpirationDate,
			mTotalExpirationCount,
			mExpirationCount,
			mTotalExpirationPlaytime,
			mExpirationPlaytime;
	private boolean
			mExpirationRefreshPopup;
	/**
	 * setByJson updates this only from attr.expiration_info.expired, leaving it alone when either
	 * level is missing.
	 */
	private boolean
			mContentExpired;
	private int
			mVideoWidth,
			mVideoHeight,
			mBitrate;
	private String mSubtitlePath;
	private boolean mDownloading;
	private boolean mDownloadCanceled;
	private String mNextEpisodeCallbackUrl;
	private String mNextEpisodeCallbackData;
	private int mNextEpisodeShowTime;
	private boolean
			mNextEpisodeShowButton;
	private boolean mForceNScreen, mBlockEmulator, mIgnoreZero, mDisableBackgroundAudio, mMute, mDisableTvOut;
	/**
	 * The default of 2 survives setByJson when controls lack max_playbackrate; setForPlay always
	 * overwrites it from the parcel.
	 */
	private int mMaxPlaybackRate = 2;
	private String
			mUalErrorReportUrl;
	private String mErrorReportUrl,
			mOnAirUrl, mConcurrentUserUrl;
	private int mConcurrentUserInterval;
	/**
	 * mErrorAdditionalInfo is a query-string fragment: the parcel constructor and setForDownload
	 * append &model= and the device model, setForPlay stores it as read, and setByJson builds it
	 * with String.format.
	 */
	private String mContentProvierKey, mContentProvierName, mErrorAdditionalInfo;
	private String mClientIP;
	/**
	 * The QoE URLs and key are set only by setByJson; both loaders that set mActionStatsUrl append
	 * /android to it.
	 */
	private String
			mQoeSessionUrl, mQoeNetworkUrl,
			mQoePlaybackUrl, mQoeSecretKey,
			mActionStatsUrl, mActionStatsSecretKey;
	private boolean
			mAudioFile,
			mIntro,
			mLive,
			mVr,
			mSeekable;
	private int
			mSkipSec;
	private String mForensicWaterMark;

	private boolean
			mThumbnailEnable,
			mThumbnailThread;

	private String
			mVideoWaterMarkCode;
	/**
	 * Filled by setForPlay from the parcel, or by setByJson from video_watermarking_code_policy,
	 * where the spacing is fixed at 9 and random placement at true.
	 */
	private int
			mVideoWaterMarkAlpha,
			mVideoWaterMarkFontSize,
			mVideoWaterMarkFontColor,
			mVideoWaterMarkShowTime,
			mVideoWaterMarkHideTime,
			mVideoWaterMarkSpace;
	private boolean
			mVideoWaterMarkRandom;

	/**
	 * Chapters for one language, built only inside this class because both constructors are
	 * private: setForPlay creates them from the chapter file and copy duplicates them.
	 */
	public static class ChapterInfo {
		/**
		 * One chapter marker holding the position and value read from a single entry of a
		 * language's array.
		 */
		public static class Chapter {
			private int position;
			private String value;

			private Chapter(int position, String value) {
				this.position = position;
				this.value = value;
			}

			public int getPosition() {
				return position;
			}


			public String getValue() {
				return value;
			}
		}

		private String language;
		private List<Chapter> chapters = new ArrayList<>();

		private ChapterInfo(String language) {
			this.language = language;
		}

		public String getLanguage() {
			return language;
		}

		/**
		 * Returns the live list, so a caller's changes are seen by this ChapterInfo and by
		 * anything holding it.
		 */
		public List<Chapter> getChapters() {
			return chapters;
		}
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing BratetixContent;
	 * addSubtitleInfo and addSubtitleSubInfo create one per entry and set its public fields once.
	 */
	public class SubtitleInfo {
		public String name;
		public String url;
		public String languageCode;
		public boolean ai;
	}

	/**
	 * Filled field by field by setForPlay when the parcel's chat flag is 1, and by setByJson when
	 * chatting.is_visible is true. copy hands the same instance to its target, so a change made
	 * through one object shows in the other.
	 */
	public class ChattingInfo {
		public String kind;
		public String position;
		public boolean isVisible;
		public boolean isAdmin;
		public boolean isAnonymous;
		public boolean bDisableDefaultProfilePhoto;
		public String roomId;
		public String chatServer;
		public String helloMessage;
		public String userName;
		public String userId;
		public String photoUrl;
		public String mainUrl;
	}

	/**
	 * Either a string read from setForPlay's parcel or the custom_skin object that setByJson
	 * serializes back to JSON text.
	 */
	private String mSkin;
	/**
	 * Two independent subtitle lists filled the same way from parcel or JSON, held as Vector,
	 * whose methods are synchronized; the getters expose them directly.
	 */
	private Vector<SubtitleInfo> mSubtitles = new Vector<SubtitleInfo>();
	private Vector<SubtitleInfo> mSubtitlesSub = new Vector<SubtitleInfo>();
	private ChattingInfo mChattingInfo;
	private String mServiceProviderMessage;

	/**
	 * Leaves every other field at its default until a loader or setter fills it, so
	 * getMediaContentKey and getUploadFileKey throw until a key has been set.
	 */
	public BratetixContent() {
		mContentType = ContentType.BRATETIX_CONTENT;
		mDownloading = false;
	}

	/**
	 * Reads the download-shaped parcel: eleven strings, then four ints, two longs, the percent and
	 * flag ints, five expiration ints, three flag ints, width, height and bitrate, and five
	 * provider and report strings. Reads are positional with no tags, so this order must match the
	 * writer exactly; one missing or extra read shifts every later value.
	 */
	public BratetixContent( Parcel in ) {
		super();
		mContentType = ContentType.BRATETIX_CONTENT;
		mCompany = new String( in.createByteArray() );
		mCourse = new String( in.createByteArray() );
		mSubCourse = new String( in.createByteArray() );
		mTeacher = new String( in.createByteArray() );
		mThumbnailPath = new String( in.createByteArray() );
		mScreenShotPath = new String( in.createByteArray() );
		mMediaContentKeyMD5 = new String( in.createByteArray() );
		mMediaContentKey = new String( in.createByteArray() );
		mUploadFileKey = new String( in.createByteArray() );
		mSynopsis = new String( in.createByteArray() );
		mDetailInfoUrl = new String( in.createByteArray() );
		mUriIndex = in.readInt();
		mPlaytime = in.readInt();
		mStartAt = in.readInt();
		mDuration = in.readInt();
		// One stored size seeds both the received and the receiving counters.
		mReceivedSize = mReceivingSize = in.readLong();
		mFileSize = in.readLong();
		mPercent = in.readInt();
		// Flags travel as ints and only exactly 1 means true, so 0, 2 or -1 all read as false.
		mDownloadComplete = ((in.readInt() == 1) ? true : false);
		mExpirationDate = in.readInt();
		mTotalExpirationCount = in.readInt();
		mExpirationCount = in.readInt();
		mTotalExpirationPlaytime = in.readInt();
		mExpirationPlaytime = in.readInt();
		mExpirationRefreshPopup = ((in.readInt() == 1) ? true : false);
		mContentExpired = ((in.readInt() == 1) ? true : false);
		mAudioFile = ((in.readInt() == 1) ? true : false);
		mVideoWidth = in.readInt();
		mVideoHeight = in.readInt();
		mBitrate = in.readInt();

		mContentProvierKey = new String( in.createByteArray() );
		mContentProvierName = new String( in.createByteArray() );
		mUalErrorReportUrl = new String( in.createByteArray() );
		mErrorReportUrl = new String( in.createByteArray() );
		// Appends the device model as one more pair, so stored info "a=1" becomes "a=1&model="
		// followed by Build.MODEL.
		mErrorAdditionalInfo = new String( in.createByteArray() ) + "&model=" + Build.MODEL;

		mDownloading = false;

		if( mMediaContentKey == null ) {
			throw new NullPointerException();
		}

		// Writes the decoded fields to the debug log under TAG, one per line, between separator
		// lines.
		Log.d( TAG, "------------------------------------" );
		Log.d( TAG, "company:" + mCompany );
		Log.d( TAG, "course:" + mCourse );
		Log.d( TAG, "subcourse:" + mSubCourse );
		Log.d( TAG, "teacher:" + mTeacher );
		Log.d( TAG, "thumbnailpath:" + mThumbnailPath );
		Log.d( TAG, "screenShotpath:" + mScreenShotPath );
		Log.d(TAG,"aiScriptPath:"+mAiScriptPath);
		Log.d( TAG, "mediaConatentKey:" + mMediaContentKey );
		Log.d( TAG, "synopsis:" + mSynopsis );
		Log.d( TAG, "detailInfoUrl:" + mDetailInfoUrl );
		Log.d( TAG, "playtime:" + mPlaytime );
		Log.d( TAG, "percent:" + mPercent );
		Log.d( TAG, "expirationDate:" + mExpirationDate );
		Log.d( TAG, "totalExpirationCount:" + mTotalExpirationCount );
		Log.d( TAG, "expirationCount:" + mExpirationCount );
		Log.d( TAG, "totalExpirationPlaytime:" + mTotalExpirationPlaytime );
		Log.d( TAG, "expirationPlaytime:" + mExpirationPlaytime );
		Log.d( TAG, "expirationRefreshPopup:" + mExpirationRefreshPopup );
		Log.d( TAG, "bContentExpired:" + mContentExpired );
		Log.d( TAG, "mAudioFile:" + mAudioFile );
		Log.d( TAG, "mVideoWidth:" + mVideoWidth );
		Log.d( TAG, "mVideoHeight:" + mVideoHeight );
		Log.d( TAG, "mBitrate:" + mBitrate );
		Log.d( TAG, "mContentProvierKey:" + mContentProvierKey );
		Log.d( TAG, "mContentProvierName:" + mContentProvierName );
		Log.d( TAG, "mUalErrorReportUrl:" + mUalErrorReportUrl );
		Log.d( TAG, "mErrorReportUrl:" + mErrorReportUrl );
		Log.d( TAG, "mErrorAdditionalInfo:" + mErrorAdditionalInfo );
		Log.d( TAG, "------------------------------------" );
	}

	/**
	 * Reads the play-shaped parcel, which carries more than the download one: AI script and
	 * chapter paths, the media URL, play and repeat sections, control flags, reporting URLs,
	 * watermark policy, skin, both subtitle lists and optional chat data. Values are read into
	 * locals, fields are assigned afterwards, and the chapter file is parsed in between. The read
	 * order must match the writer exactly. mContentType, mDetailInfoUrl, mStartAt, mUriIndex, the
	 * download sizes and the expiration fields are left as they were.
	 */
	public void setForPlay(Parcel in) {
		String
				company = new String(in.createByteArray()),
				course = new String(in.createByteArray()),
				subcourse = new String(in.createByteArray()),
				teacher = new String(in.createByteArray()),
				thumbnailpath = new String(in.createByteArray()),
				screenshotpath = new String(in.createByteArray()),
				aiscriptpath = new String(in.createByteArray()),
				chapterpath = new String(in.createByteArray()),
				mediaContentKeyMD5 = new String(in.createByteArray()),
				mediaContentKey = new String(in.createByteArray()),
				uploadFileKey = new String(in.createByteArray()),
				synopsis = new String(in.createByteArray());
		int
				playtime = in.readInt(),
				duration = in.readInt(),
				percent = in.readInt();
		// Converted to mVmCheck further down, true only when the int is exactly 1.
		int bVmCheck = in.readInt();

		String mediaUrl = new String(in.createByteArray());

		int
				playSectionStart = in.readInt(),
				playSectionEnd = in.readInt(),
				repeatPlaySectionStart = in.readInt(),
				repeatPlaySectionEnd = in.readInt(),
				playbackLimitDuration = in.readInt();
		String playbackLimitMessage = new String(in.createByteArray());
		int nDisablePlayRate = in.readInt();
		int nSeekableEnd = in.readInt();

		String captionStyle = new String(in.createByteArray());

		String
				nextEpisodeCallbackUrl = new String(in.createByteArray()),
				nextEpisodeCallbackData = new String(in.createByteArray());
		int
				nextEpisodeShowTime = in.readInt();
		int
				nextEpisodeShowButton = in.readInt();
		int
				nForceNScreen = in.readInt(),
				nMaxPlaybackRate = in.readInt(),
				nBlockEmulator = in.readInt(),
				nIgnoreZero = in.readInt(),
				nDisableBackgroundAudio = in.readInt(),
				nMute = in.readInt(),
				nDisableTvOut = in.readInt();

		String
				contentProviderKey = new String(in.createByteArray()),
				contentProviderName = new String(in.createByteArray()),
				ualErrorReportUrl = new String(in.createByteArray()),
				errorReportUrl = new String(in.createByteArray()),
				errorAdditionalInfo = new String(in.createByteArray()),
				actionStatsUrl = new String(in.createByteArray()),
				actionStatsSecretKey = new String(in.createByteArray());
		int nAudioFile = in.readInt();
		int nIntro = in.readInt();
		int nSeekable = in.readInt();
		int nSkipSec = in.readInt();
		int nLive = in.readInt();
		int nVr = in.readInt();

		// An unnamed byte array is read and dropped here so the next read lands on the forensic
		// watermark string.
		new String(in.createByteArray());
		String fm = new String(in.createByteArray());
		int
				nThumbnailEnable = in.readInt(),
				nThumbnailThread = in.readInt();

		String videoWaterMarkCode = new String(in.createByteArray());
		int
				videoWaterMarkAlpha = in.readInt(),
				videoWaterMarkFontSize = in.readInt(),
				videoWaterMarkFontColor = in.readInt(),
				videoWaterMarkShowTime = in.readInt(),
				videoWaterMarkHideTime = in.readInt(),
				videoWaterMarkSpace = in.readInt(),
				videoWaterMarkRandom = in.readInt();

		// This is the last read before fields change, so a read that throws up to this point
		// leaves the object untouched; the subtitle and chat sections read later continue from the
		// same parcel after the assignments.
		String skin = new String(in.createByteArray());
		mCompany = company;
		mCourse = course;
		mSubCourse = subcourse;
		mTeacher = teacher;
		mScreenShotPath = screenshotpath;
		mThumbnailPath = thumbnailpath;
		mAiScriptPath = aiscriptpath;

		mDefaultChapterLanguage = "";
		mChapterInfos.clear();
		if (!Utils.isNullOrEmpty(chapterpath) && chapterpath.startsWith("file://")) {
			StringBuilder json = new StringBuilder();

			try (BufferedReader br = new BufferedReader(new FileReader(chapterpath.substring(7)))) {
				String line;

				// Lines are joined with no separator, which JSON tolerates because line breaks are
				// only whitespace between tokens.
				while ((line = br.readLine()) != null) {
					json.append(line);
				}

				KJsonObject jsonObject = new KJsonObject(json.toString());
				// Chapters are taken only when the document has an error field equal to 0; any
				// other value keeps the list and the default language empty.
				if (jsonObject.has("error")) {
					int error = jsonObject.getInt("error");
					if (error == 0) {
						mDefaultChapterLanguage = jsonObject.getString("default_language_code");

						KJsonObject resultObject = jsonObject.getJSONObject("result");
						// Each key of result is a language code whose value is an array of
						// position and value objects, so {"en":[{"position":0,"value":"Intro"}]}
						// yields one ChapterInfo "en" holding the chapter (0, "Intro"). A
						// language's ChapterInfo is appended only after its whole array is read.
						Iterator<String> keys = resultObject.keys();
						while (keys.hasNext()) {
							String lang = keys.next();
							ChapterInfo chapterInfo = new ChapterInfo(lang);
							KJsonArray langArray = resultObject.getJSONArray(lang);
							for (int i = 0; i < langArray.length(); i++) {
								KJsonObject item = langArray.getJSONObject(i);

								int pos = item.getInt("position");
								String value = item.getString("value");
								chapterInfo.chapters.add(new ChapterInfo.Chapter(pos, value));
							}

							mChapterInfos.add(chapterInfo);
						}
					}
				}

			} catch (IOException | IllegalArgumentException e) {
				// An unreadable file leaves the chapter list empty; malformed JSON stops the
				// chapters at the entry that fails. The rest of the parcel is read either way.
				e.printStackTrace();
			}
		}

		mMediaContentKey = mediaContentKey;
		mMediaContentKeyMD5 = mediaContentKeyMD5;
		mUploadFileKey = uploadFileKey;
		mSynopsis = synopsis;
		mPlaytime = playtime;
		mDuration = duration;
		mPercent = percent;
		mVmCheck = ((bVmCheck == 1) ? true : false);
		mMediaUrl = mediaUrl;
		mPlaySectionStart = playSectionStart;
		mPlaySectionEnd = playSectionEnd;
		mRepeatPlaySectionStart = repeatPlaySectionStart;
		mRepeatPlaySectionEnd = repeatPlaySectionEnd;
		mPlaybackLimitDuration = playbackLimitDuration;
		mPlaybackLimitMessage = playbackLimitMessage;
		mDisablePlayRate = (nDisablePlayRate == 1);
		mSeekableEnd = nSeekableEnd;
		mCaptionStyle = captionStyle;

		mNextEpisodeCallbackUrl = nextEpisodeCallbackUrl;
		mNextEpisodeCallbackData = nextEpisodeCallbackData;
		mNextEpisodeShowTime = nextEpisodeShowTime;
		mNextEpisodeShowButton = (nextEpisodeShowButton == 1);

		mForceNScreen = (nForceNScreen == 1);
		mMaxPlaybackRate = nMaxPlaybackRate;
		mBlockEmulator = (nBlockEmulator == 1);
		mIgnoreZero = (nIgnoreZero == 1);
		mDisableBackgroundAudio = (nDisableBackgroundAudio == 1);
		mMute = (nMute == 1);
		mDisableTvOut = (nDisableTvOut == 1);

		mContentProvierKey = contentProviderKey;
		mContentProvierName = contentProviderName;
		mUalErrorReportUrl = ualErrorReportUrl;
		mErrorReportUrl = errorReportUrl;
		// Stored as read, without the &model= suffix that the other two parcel loaders add.
		mErrorAdditionalInfo = errorAdditionalInfo;
		// The /android suffix is added only to a non-empty URL, so "x" becomes "x/android"; a null
		// or empty URL leaves mActionStatsUrl at its earlier value.
		if (!Utils.isNullOrEmpty(actionStatsUrl)) {
			mActionStatsUrl = actionStatsUrl + "/android";
		}
		mActionStatsSecretKey = actionStatsSecretKey;

		mAudioFile = (nAudioFile == 1);
		mIntro = (nIntro == 1);
		mSeekable = (nSeekable == 1);
		mSkipSec = nSkipSec;
		mLive = (nLive == 1);
		mVr = (nVr == 1);
		mForensicWaterMark = fm;

		mThumbnailEnable = (nThumbnailEnable == 1);
		mThumbnailThread = (nThumbnailThread == 1);

		mVideoWaterMarkCode = videoWaterMarkCode;
		mVideoWaterMarkAlpha = videoWaterMarkAlpha;
		mVideoWaterMarkFontSize = videoWaterMarkFontSize;
		mVideoWaterMarkFontColor = videoWaterMarkFontColor;
		mVideoWaterMarkShowTime = videoWaterMarkShowTime;
		mVideoWaterMarkHideTime = videoWaterMarkHideTime;
		mVideoWaterMarkSpace = videoWaterMarkSpace;
		mVideoWaterMarkRandom = (videoWaterMarkRandom == 1);

		mSkin = skin;

		// Each list is cleared, then rebuilt from a count followed by that many name, URL,
		// language code and AI-flag records; a count of 0 or less leaves it empty.
		mSubtitles.clear();
		int nSubtitleCount = in.readInt();
		for (int i = 0; i < nSubtitleCount; i++) {
			String name = new String(in.createByteArray());
			String url = new String(in.createByteArray());
			String languageCode = new String(in.createByteArray());
			boolean ai = (in.readInt() == 1);
			addSubtitleInfo(name, url, languageCode, ai);
		}

		mSubtitlesSub.clear();
		nSubtitleCount = in.readInt();
		for (int i = 0; i < nSubtitleCount; i++) {
			String name = new String(in.createByteArray());
			String url = new String(in.createByteArray());
			String languageCode = new String(in.createByteArray());
			boolean ai = (in.readInt() == 1);
			addSubtitleSubInfo(name, url, languageCode, ai);
		}

		// Chat data follows only when this int is 1; otherwise nothing more is read and
		// mChattingInfo keeps its earlier value, either null or an instance from a previous load.
		int nHasChatting = in.readInt();
		if( nHasChatting == 1 ) {
			String kind = new String(in.createByteArray());
			String position = new String(in.createByteArray());
			int nVisible = in.readInt();
			int nAdmin = in.readInt();
			int nAnonymous = in.readInt();
			int nDisableDefaultProfilePhoto = in.readInt();
			String roomId = new String(in.createByteArray());
			String chatServer = new String(in.createByteArray());
			String helloMessage = new String(in.createByteArray());
			String userName = new String(in.createByteArray());
			String userId = new String(in.createByteArray());
			String photoUrl = new String(in.createByteArray());
			String mainUrl = new String( in.createByteArray() );
			// makeChattingInfo creates the inner-class instance bound to this object; it is
			// published to mChattingInfo only after every field is filled.
			ChattingInfo chattingInfo = makeChattingInfo();
			chattingInfo.kind = kind;
			chattingInfo.position = position;
			chattingInfo.isVisible = (nVisible == 1);
			chattingInfo.isAdmin = (nAdmin == 1);
			chattingInfo.isAnonymous = (nAnonymous == 1);
			chattingInfo.bDisableDefaultProfilePhoto = (nDisableDefaultProfilePhoto == 1);
			chattingInfo.roomId = roomId;
			chattingInfo.chatServer = chatServer;
			chattingInfo.helloMessage = helloMessage;
			chattingInfo.userName = userName;
			chattingInfo.userId = userId;
			chattingInfo.photoUrl = photoUrl;
			chattingInfo.mainUrl = mainUrl;
			mChattingInfo = chattingInfo;
		}
	}

	/**
	 * Reloads the download-shaped fields from a parcel. The layout differs from the parcel
	 * constructor's: the audio flag comes after the five provider and report strings, followed by
	 * intro, live and VR flags, a skipped string and the forensic watermark. All values are read
	 * into locals before any field is written.
	 */
	public void setForDownload( Parcel in ) {
		String
				company = new String( in.createByteArray() ),
				course = new String( in.createByteArray() ),
				subcourse = new String( in.createByteArray() ),
				teacher = new String( in.createByteArray() ),
				thumbnailpath = new String( in.createByteArray() ),
				screenshotpath = new String( in.createByteArray() ),
				mediaContentKeyMD5 = new String( in.createByteArray() ),
				mediaContentKey = new String( in.createByteArray() ),
				uploadFileKey = new String( in.createByteArray() ),
				synopsis = new String( in.createByteArray() ),
				detailInfoUrl = new String( in.createByteArray() );
		int
				uriIndex = in.readInt(),
				playtime = in.readInt(),
				startat = in.readInt(),
				duration = in.readInt();
		long
				lReceiveSize = in.readLong(),
				lFileSize = in.readLong();
		int
				percent = in.readInt();
		boolean
				bComplete = ((in.readInt() == 1) ? true : false);
		int
				expirationDate = in.readInt(),
				totalExpirationCount = in.readInt(),
				expirationCount = in.readInt(),
				totalExpirationPlaytime = in.readInt(),
				expirationPlaytime = in.readInt();
		boolean
				bExpirationRefreshPopup = ((in.readInt() == 1) ? true : false);
		boolean
				bContentExpired = ((in.readInt() == 1) ? true : false);
		int
				videoWidth = in.readInt(),
				videoHeight = in.readInt(),
				bitrate = in.readInt();
		String
				contentProviderKey = new String( in.createByteArray() ),
                contentProviderName = new String( in.createByteArray() ),
                ualErrorReportUrl = new String( in.createByteArray() ),
                errorReportUrl = new String( in.createByteArray() ),
				errorAdditionalInfo = new String( in.createByteArray() ) + "&model=" + Build.MODEL;
        boolean bAudioFile = ( ( in.readInt() == 1 ) ? true : false );
        boolean bIntro = ( ( in.readInt() == 1 ) ? true : false );
		boolean bLive = ((in.readInt() == 1) ? true : false);
		boolean bVr = ((in.readInt() == 1) ? true : false);
		// An unnamed string is read and dropped so the next read is the forensic watermark.
		new String(in.createByteArray());
		String fm = new String( in.createByteArray() );

		// Marks the item as parcel-sourced. Fields only setForPlay or setByJson provide, such as
		// the media URL, play sections, controls, chapters, subtitles and chat, keep their earlier
		// values.
		mContentType = ContentType.BRATETIX_CONTENT;
		mCompany = company;
		mCourse = course;
		mSubCourse = subcourse;
		mTeacher = teacher;
		mMediaContentKey = mediaContentKey;
		mMediaContentKeyMD5 = mediaContentKeyMD5;
		mUploadFileKey = uploadFileKey;
		mScreenShotPath = screenshotpath;
		mThumbnailPath = thumbnailpath;
		mSynopsis = synopsis;
		mDetailInfoUrl = detailInfoUrl;
		mUriIndex = uriIndex;
		mPlaytime = playtime;
		mStartAt = startat;
		mDuration = duration;
		mReceivedSize = mReceivingSize = lReceiveSize;
		mFileSize = lFileSize;
		mPercent = percent;
		mDownloadComplete = bComplete;
		mExpirationDate = expirationDate;
		mTotalExpirationCount = totalExpirationCount;
		mExpirationCount = expirationCount;
		mTotalExpirationPlaytime = totalExpirationPlaytime;
		mExpirationPlaytime = expirationPlaytime;
		mExpirationRefreshPopup = bExpirationRefreshPopup;
		mContentExpired = bContentExpired;
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		mBitrate = bitrate;
		mContentProvierKey = contentProviderKey;
		mContentProvierName = contentProviderName;
		mUalErrorReportUrl = ualErrorReportUrl;
		mErrorReportUrl = errorReportUrl;
		mErrorAdditionalInfo = errorAdditionalInfo;
        mAudioFile = bAudioFile;
        mIntro = bIntro;
		mLive = bLive;
		mVr = bVr;
		mForensicWaterMark = fm;
	}

	/**
	 * Parses a JSON document in which result.common holds apis, controls, env and custom_skin, and
	 * result.items supplies the item; only index 0 is read, together with its file, attr and drm
	 * objects and its optional xhttp, subtitles and next_episode parts. Required keys are read
	 * without checks, so what a missing one does is up to KJsonObject. Optional ones are guarded
	 * by has() and keep prior values when absent.
	 */
	public void setByJson( String jsonString ) {
		KJsonObject json = new KJsonObject( jsonString );

		// A true error field returns at once, before the content type or any other field changes.
		if ( json.getBoolean( "error" ) )
			return;

		mContentType = ContentType.EXT_DRM_CONTENT;
		KJsonObject result = json.getJSONObject( "result" ).getJSONObject( "common" );
		KJsonObject api_address = result.getJSONObject( "apis" );
		KJsonObject controls = result.getJSONObject( "controls" );
		KJsonObject env = result.getJSONObject( "env" );
		KJsonArray array = json.getJSONObject( "result" ).getJSONArray( "items" );
		KJsonObject item = array.getJSONObject( 0 );
		KJsonObject file = item.getJSONObject( "file" );
		KJsonObject attr = item.getJSONObject( "attr" );

		mSubCourse = attr.getString( "title" );
		mMediaContentKey = attr.getString( "media_content_key" );
		// The MD5 form is computed here with Utils.makeMD5 from the key just read, not taken from
		// the document.
		mMediaContentKeyMD5 = Utils.makeMD5( mMediaContentKey );
		mMediaPackageKey = attr.getString( "media_package_key" );
		// Both the channel key and the package key come from media_package_key, so getChannelKey
		// and getMediaPackageKey return the same value for JSON content.
		mChannelKey = attr.getString( "media_package_key" );
		mUploadFileKey = attr.getString( "upload_file_key" );
		mThumbnailPath = file.getString( "poster_url" );
		// Falls back to poster_url when no origin poster is supplied, so the origin path is
		// non-null whenever poster_url is.
		if(file.has("origin_poster_url")) {
			mOriginThumbnailPath = file.getString("origin_poster_url");
		}
		else {
			mOriginThumbnailPath = file.getString("poster_url");
		}
		mScreenShotPath = file.getJSONObject( "thumbnail_url" ).getString( "big" );
		mDetailInfoUrl = attr.getString( "detail_information_url" );
		mPlaytime = attr.getInt( "play_at" ) * 1000;
		mStartAt = env.getInt( "started_at" );
		mDuration = attr.getInt( "duration" );

		// receive_size is read as a long through getOrigin(), and the receiving counter is seeded
		// with the same value so both start equal.
		if(attr.has("receive_size")) {
			setReceivedSize(attr.getOrigin().optLong("receive_size"));
			setReceivingSize(getReceivedSize());
		}
		if(attr.has("file_size")) {
			mFileSize = attr.getOrigin().optLong("file_size");
		}
		if(attr.has("invalid_file_size")) {
			mInvalidFileSize = attr.getBoolean("invalid_file_size");
		}
		if(attr.has("download_percent")) {
			setDownloadPercent(attr.getInt("download_percent"));
		}
		if(attr.has("is_completed")) {
			setDownloadCompleted(attr.getBoolean("is_completed"));
		}

		// Only the expired flag is taken from expiration_info; the expiration counts and dates are
		// not set here.
		if(attr.has("expiration_info")) {
			KJsonObject expiration_info = attr.getJSONObject("expiration_info");
			if(expiration_info.has("expired")) {
				mContentExpired = expiration_info.getBoolean("expired");
			}
		}

		mMediaUrl = file.getString( "media_url" );
		if(file.has("local_media_url")) {
			mLocalMediaUrl = file.getString("local_media_url");
		}
		// The play section is taken only when start_time exists, and end_time is then required;
		// the repeat section below is read with no such guard.
		if( attr.getJSONObject( "play_section" ).has( "start_time" ) ) {
			mPlaySectionStart = attr.getJSONObject( "play_section" ).getInt( "start_time" );
			mPlaySectionEnd = attr.getJSONObject( "play_section" ).getInt( "end_time" );
		}
		mRepeatPlaySectionStart = attr.getJSONObject( "repeat_play_section" ).getInt( "start_time" );
		mRepeatPlaySectionEnd = attr.getJSONObject( "repeat_play_section" ).getInt( "end_time" );
		mDisablePlayRate = attr.getBoolean( "disable_playrate" );
		mSeekableEnd = attr.getInt( "seekable_end" );

		if( attr.has( "caption_style" ) ) {
			mCaptionStyle = attr.getString( "caption_style" );
		}

		mVideoWidth = attr.getJSONObject( "video_info" ).getInt( "width" );
		mVideoHeight = attr.getJSONObject( "video_info" ).getInt( "height" );
		mBitrate = attr.getJSONObject( "video_info" ).getInt( "bitrate" );

		// Forced n-screen is the inverse of the confirm-popup control, so
		// enable_nscreen_confirm_popup true gives false.
		mForceNScreen = !controls.getBoolean("enable_nscreen_confirm_popup");
		if(controls.has("max_playbackrate")) {
			mMaxPlaybackRate = controls.getInt("max_playbackrate");
		}
		if(controls.has("block_emulator")) {
			mBlockEmulator = controls.getBoolean("block_emulator");
		}
		if(controls.has("ignore_zero")) {
			mIgnoreZero = controls.getBoolean("ignore_zero");
		}
		if(controls.has("disable_background_audio")) {
			mDisableBackgroundAudio = controls.getBoolean("disable_background_audio");
		}
		mMute = controls.getBoolean("mute");
		// disable_tvout is an int, and only exactly 1 turns TV-out blocking on.
		mDisableTvOut = (controls.getInt("disable_tvout") == 1);

		KJsonObject domains = api_address.getJSONObject( "domains" );
		String
				domainsProtocol = domains.getString( "protocol" ),
				ualErrorReportUrl = domains.getString( "ual_report" ) + "/report/error";

		if ( domainsProtocol.length() == 0 ) {
			mUalErrorReportUrl = "http://" + ualErrorReportUrl;
		} else {
			mUalErrorReportUrl = domainsProtocol + ualErrorReportUrl;
		}

		mErrorReportUrl = api_address.getString( "error_report" );
		mOnAirUrl = api_address.getString( "is_on_air" );
		mConcurrentUserUrl = api_address.getString( "control" );
		mConcurrentUserInterval = api_address.getInt( "control_interval" );
		KJsonObject qoe = api_address.getJSONObject("qoe");
		mQoeSessionUrl = qoe.getString("session");
		mQoeNetworkUrl = qoe.getString("network");
		mQoePlaybackUrl = qoe.getString("playback");
		mQoeSecretKey = qoe.getString("secret_key");

		KJsonObject action_stats = api_address.getJSONObject("action_stats");
		if(!Utils.isNullOrEmpty(action_stats.getString("url"))) {
			mActionStatsUrl = action_stats.getString("url") + "/android";
		}
		mActionStatsSecretKey = action_stats.getString("secret_key");

		mContentProvierKey = env.getString( "content_provider_key" );
		mContentProvierName = env.getString( "content_provider_name" );
		// Builds a query-string fragment from the media site id, provider key, content key,
		// content id, encoding profile key, main node key, device model, a fixed SDK string, and
		// "live" or "vod" chosen by is_live.
		mErrorAdditionalInfo = String.format( "msi=%d&cpk=%s&mck=%s&mci=%d&pfkey=%s&m=%s&model=%s&sdk=%s&st=%s",
				env.getInt( "media_site_id" ),
				env.getString( "content_provider_key" ), mMediaContentKey,
				attr.getInt( "media_content_id" ),
				attr.getString( "encoding_profile_key" ), env.getString( "main_node_key" ),
				Build.MODEL, "3.1.1_r7",
				( attr.getBoolean( "is_live" ) ? "live" : "vod" ) );

		// The uid pair is added only when client_user_id is non-empty.
		if( !env.getString( "client_user_id" ).isEmpty() ) {
			mErrorAdditionalInfo += "&uid=" + env.getString( "client_user_id" );
		}
		mClientIP = env.getString( "client_ip" );
		mIntro = attr.getBoolean("is_intro");
		mLive = attr.getBoolean("is_live");
		mVr = attr.getBoolean("is_vr");
		mSeekable = attr.getBoolean("is_seekable");
		mSkipSec = attr.getInt("is_skipable");
		// Set only when item.xhttp.fm exists; otherwise the earlier watermark stays.
		if( item.has( "xhttp") && item.getJSONObject( "xhttp" ).has( "fm" ) ) {
			mForensicWaterMark = item.getJSONObject( "xhttp" ).getString( "fm" );
		}

		mThumbnailEnable = attr.getJSONObject( "thumbnail" ).getBoolean( "enable" );
		mThumbnailThread = attr.getJSONObject( "thumbnail" ).getBoolean( "thread" );

		// The policy applies only when it carries alpha. The code is the client user id when
		// code_kind equals "client_user_id" ignoring case, and otherwise xhttp.vwm.
		if( attr.getJSONObject( "video_watermarking_code_policy" ).has( "alpha" ) ) {
			KJsonObject video_watermarking_code_policy = attr.getJSONObject( "video_watermarking_code_policy" );
			if( video_watermarking_code_policy.getString( "code_kind" ).equalsIgnoreCase( "client_user_id" ) ) {
				mVideoWaterMarkCode = env.getString( "client_user_id" );
			}
			else {
				mVideoWaterMarkCode = item.getJSONObject( "xhttp" ).getString( "vwm" );
			}

			mVideoWaterMarkAlpha = video_watermarking_code_policy.getInt( "alpha" );
			mVideoWaterMarkFontSize = video_watermarking_code_policy.getInt( "font_size" );
			try {
				// font_color is hex text parsed with radix 16, so "ff8800" becomes 16746496; a
				// parse failure is printed and the previous color stays.
				mVideoWaterMarkFontColor = Integer.parseInt(video_watermarking_code_policy.getString("font_color"), 16);
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
			mVideoWaterMarkShowTime = video_watermarking_code_policy.getInt( "show_time" );
			mVideoWaterMarkHideTime = video_watermarking_code_policy.getInt( "hide_time" );
			mVideoWaterMarkSpace = 9;
			mVideoWaterMarkRandom = true;
		}

		// The custom_skin object is serialized back to a string, which getSkinString returns as
		// is.
		mSkin = result.getJSONObject( "custom_skin" ).toString();

		// A visible chat builds a fresh ChattingInfo from chatting and chatting.data, with
		// anonymous_chat and mobile_player_url read from the data object.
		KJsonObject chatting = attr.getJSONObject("chatting");
		boolean isChattingVisible = chatting.getBoolean("is_visible");
		if( isChattingVisible ) {
			mChattingInfo = makeChattingInfo();

			KJsonObject chatData = chatting.getJSONObject("data");
			mChattingInfo.kind = chatting.getString("kind");
			mChattingInfo.position = chatting.getString("position");
			mChattingInfo.isVisible = chatting.getBoolean("is_visible");
			mChattingInfo.isAdmin = chatting.getBoolean("is_admin");
			mChattingInfo.bDisableDefaultProfilePhoto = chatting.getBoolean("disable_default_profile_photo");

			mChattingInfo.roomId = chatData.getString("room_id");
			mChattingInfo.chatServer = chatData.getString("chatting_server");
			mChattingInfo.helloMessage =  chatData.getString("hello_message");
			mChattingInfo.userName = chatData.getString("user_name");
			mChattingInfo.userId = chatData.getString("user_id");
			mChattingInfo.photoUrl = chatData.getString("photo_url");
			mChattingInfo.isAnonymous = chatData.getBoolean("anonymous_chat");
			mChattingInfo.mainUrl = chatData.getString( "mobile_player_url" );
		}
		else {
			// Cleared so chat data from an earlier load does not survive when chat is hidden.
			mChattingInfo = null;
		}

		// getSubtitleInfo returns the field itself, so this clears mSubtitles; an absent or
		// JSON-null subtitles entry leaves the list empty.
		getSubtitleInfo().clear();
		if( item.has("subtitles") && !( item.isNull("subtitles") ) ) {
			KJsonArray subtitles = item.getJSONArray( "subtitles" );
			int nSubtitleCount = subtitles.length();
			for( int nSubtitleIndex = 0; nSubtitleIndex < nSubtitleCount; nSubtitleIndex++ ) {
				addSubtitleInfo(
						subtitles.getJSONObject( nSubtitleIndex ).getString( "subtitle_name" ),
						subtitles.getJSONObject( nSubtitleIndex ).getString( "subtitle_url" ),
						subtitles.getJSONObject( nSubtitleIndex ).getString( "subtitle_language_code" ),
						subtitles.getJSONObject( nSubtitleIndex ).getBoolean( "is_ai" )
						);
			}
		}

		// The secondary list follows the same rule with subtitles_sub.
		getSubtitleSubInfo().clear();
		if( item.has("subtitles_sub") && !( item.isNull("subtitles_sub") ) ) {
			KJsonArray subtitles = item.getJSONArray( "subtitles_sub" );
			int nSubtitleCount = subtitles.length();
			for( int nSubtitleIndex = 0; nSubtitleIndex < nSubtitleCount; nSubtitleIndex++ ) {
				addSubtitleSubInfo(
						subtitles.getJSONObject( nSubtitleIndex ).getString( "subtitle_name" ),
						subtitles.getJSONObject( nSubtitleIndex ).getString( "subtitle_url" ),
						subtitles.getJSONObject( nSubtitleIndex ).getString( "subtitle_language_code" ),
						subtitles.getJSONObject( nSubtitleIndex ).getBoolean( "is_ai" )
				);
			}
		}

		// Site id is taken only when cenc_proxy_url exists, otherwise the earlier value stays.
		if(attr.has("cenc_proxy_url")) {
			mCencSiteId = attr.getJSONObject("cenc_proxy_url").getString("siteid");
		}

		// License URL, key and token are set together, and only when drm.license_url exists; key
		// and token come from drm.custom_header.
		if(item.getJSONObject("drm").has("license_url")) {
			mLicenseUrl = item.getJSONObject("drm").getString("license_url");
			mLicenseKey = item.getJSONObject("drm").getJSONObject("custom_header").getString("key");
			mLicenseToken = item.getJSONObject("drm").getJSONObject("custom_header").getString("value");
		}

		/*
		 * next episode
		 */
		try {
			// The whole next-episode block sits in one try, so a failure before the final
			// assignments leaves the next-episode fields at their earlier values while the rest of
			// setByJson's work stands. An empty next_episode object also changes nothing.
			if( item.has( "next_episode" ) ) {
				if( item.getJSONObject( "next_episode" ).length() > 0 ) {
					String
							callbackUrl = item.getJSONObject( "next_episode" ).getString(
							"episode_callback_url" );
					String callbackData = "";
					// Tokenizes the query after the first '?' on '&', trimming each pair before it
					// is split.
					StringTokenizer tokens = new StringTokenizer(
							callbackUrl.substring( callbackUrl.indexOf( '?' ) + 1 ), "&" );
					String
							token = "",
							key = "",
							value = "";
					while( tokens.hasMoreElements() ) {
						token = key = value = "";
						if( callbackData.length() > 0 ) {
							callbackData += "&";
						}
						token = tokens.nextToken().trim();
						// Each pair is rebuilt as key= plus a value in which {CLIENT_USER_ID},
						// {MEDIA_CONTENT_KEY} and {ENCODING_PROFILE_KEY} are replaced from env or
						// attr, so "a={MEDIA_CONTENT_KEY}&b=1" gives "a=" plus the content key,
						// then "&b=1".
						key = token.substring( 0, token.indexOf( '=' ) );
						callbackData += key + "=";
						if( token.indexOf( '=' ) > 0 ) {
							value = token.substring( token.indexOf( '=' ) + 1 );
						}
						if( value.equals( "{CLIENT_USER_ID}" ) ) {
							callbackData += env.getString( "client_user_id" );
						} else if( value.equals( "{MEDIA_CONTENT_KEY}" ) ) {
							callbackData += mMediaContentKey;
						} else if( value.equals( "{ENCODING_PROFILE_KEY}" ) ) {
							callbackData += attr.getString( "encoding_profile_key" );
						} else if( value.contains( "USERVALUE" ) ) {
							int
									uservalueIndex = Integer.parseInt( value.substring( 10,
									value.lastIndexOf( "}" ) ) );
							try {
								callbackData += result.getJSONObject( "user_values" ).getString( "uservalue" + uservalueIndex );
							} catch( Exception e ) {
								e.printStackTrace();
							}
						} else {
							callbackData += value;
						}
					}
					// The stored URL is the part before '?' and the data is the rebuilt query,
					// ready to be sent separately.
					mNextEpisodeCallbackUrl = callbackUrl.substring( 0, callbackUrl.indexOf( '?' ) );
					mNextEpisodeCallbackData = callbackData;
					mNextEpisodeShowTime = item.getJSONObject( "next_episode" ).getInt( "show_time" );
					mNextEpisodeShowButton = item.getJSONObject( "next_episode" ).getBoolean( "show_button" );
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes this object's state into out by assigning each listed field. Chapter and subtitle
	 * lists in out are cleared and refilled with new entries, so later edits to either object's
	 * lists do not affect the other. Strings and mChattingInfo are shared by reference.
	 */
	public void copy( BratetixContent out ) {
		out.mContentType = mContentType;
		out.mCencSiteId = mCencSiteId;
		out.mLicenseUrl = mLicenseUrl;
		out.mLicenseKey = mLicenseKey;
		out.mLicenseToken = mLicenseToken;
		out.mSection = mSection;
		out.mCompany = mCompany;
		out.mCourse = mCourse;
		out.mSubCourse = mSubCourse;
		out.mTeacher = mTeacher;
		out.mMediaContentKey = mMediaContentKey;
		out.mMediaContentKeyMD5 = mMediaContentKeyMD5;
		out.mMediaPackageKey = mMediaPackageKey;
		out.mChannelKey = mChannelKey;
		out.mUploadFileKey = mUploadFileKey;
		out.mThumbnailPath = mThumbnailPath;
		out.mOriginThumbnailPath = mOriginThumbnailPath;
		out.mScreenShotPath = mScreenShotPath;
		out.mAiScriptPath = mAiScriptPath;

		out.mDefaultChapterLanguage = mDefaultChapterLanguage;
		// Each ChapterInfo and Chapter is recreated rather than shared, because the lists and
		// chapter objects are mutable.
		out.mChapterInfos.clear();
		for (int i = 0; i < mChapterInfos.size(); i++) {
			ChapterInfo chapterInfo = mChapterInfos.get(i);

			ChapterInfo newChapterInfo = new ChapterInfo(chapterInfo.language);
			for (int j = 0; j < chapterInfo.chapters.size(); j++) {
				ChapterInfo.Chapter chapter = chapterInfo.chapters.get(j);
				newChapterInfo.chapters.add(new ChapterInfo.Chapter(chapter.position, chapter.value));
			}

			out.mChapterInfos.add(newChapterInfo);
		}
		out.mSynopsis = mSynopsis;
		out.mDetailInfoUrl = mDetailInfoUrl;
		out.mUriIndex = mUriIndex;
		out.mPlaytime = mPlaytime;
		out.mStartAt = mStartAt;
		out.mDuration = mDuration;
		out.mReceivedSize = mReceivedSize;
		out.mReceivingSize = mReceivingSize;
		out.mFileSize = mFileSize;
		out.mInvalidFileSize = mInvalidFileSize;
		out.mPercent = mPercent;
		out.mVmCheck = mVmCheck;
		out.mMediaUrl = mMediaUrl;
		out.mLocalMediaUrl = mLocalMediaUrl;
		out.mPlaySectionStart = mPlaySectionStart;
		out.mPlaySectionEnd = mPlaySectionEnd;
		out.mRepeatPlaySectionStart = mRepeatPlaySectionStart;
		out.mRepeatPlaySectionEnd = mRepeatPlaySectionEnd;
		out.mPlaybackLimitDuration = mPlaybackLimitDuration;
		out.mPlaybackLimitMessage = mPlaybackLimitMessage;
		out.mDisablePlayRate = mDisablePlayRate;
		out.mSeekableEnd = mSeekableEnd;
		out.mCaptionStyle = mCaptionStyle;
		out.mDownloadComplete = mDownloadComplete;
		out.mDownloadError = mDownloadError;
		out.mLoaded = mLoaded;
		out.mExpirationDate = mExpirationDate;
		out.mTotalExpirationCount = mTotalExpirationCount;
		out.mExpirationCount = mExpirationCount;
		out.mTotalExpirationPlaytime = mTotalExpirationPlaytime;
		out.mExpirationPlaytime = mExpirationPlaytime;
		out.mExpirationRefreshPopup = mExpirationRefreshPopup;
		out.mContentExpired = mContentExpired;
		out.mVideoWidth = mVideoWidth;
		out.mVideoHeight = mVideoHeight;
		out.mBitrate = mBitrate;
		out.mSubtitlePath = mSubtitlePath;
		out.mDownloading = mDownloading;
		out.mDownloadCanceled = mDownloadCanceled;
		out.mNextEpisodeCallbackUrl = mNextEpisodeCallbackUrl;
		out.mNextEpisodeCallbackData = mNextEpisodeCallbackData;
		out.mNextEpisodeShowTime = mNextEpisodeShowTime;
		out.mNextEpisodeShowButton = mNextEpisodeShowButton;
		out.mForceNScreen = mForceNScreen;
		out.mMaxPlaybackRate = mMaxPlaybackRate;
		out.mBlockEmulator = mBlockEmulator;
		out.mIgnoreZero = mIgnoreZero;
		out.mDisableBackgroundAudio = mDisableBackgroundAudio;
		out.mMute = mMute;
		out.mDisableTvOut = mDisableTvOut;
		out.mUalErrorReportUrl = mUalErrorReportUrl;
		out.mErrorReportUrl = mErrorReportUrl;
		out.mOnAirUrl = mOnAirUrl;
		out.mConcurrentUserUrl = mConcurrentUserUrl;
		out.mConcurrentUserInterval = mConcurrentUserInterval;
		out.mContentProvierKey = mContentProvierKey;
		out.mContentProvierName = mContentProvierName;
		out.mErrorAdditionalInfo = mErrorAdditionalInfo;
		out.mClientIP = mClientIP;
		out.mQoeSessionUrl = mQoeSessionUrl;
		out.mQoeNetworkUrl = mQoeNetworkUrl;
		out.mQoePlaybackUrl = mQoePlaybackUrl;
		out.mQoeSecretKey = mQoeSecretKey;
		out.mActionStatsUrl = mActionStatsUrl;
		out.mActionStatsSecretKey = mActionStatsSecretKey;
		out.mAudioFile = mAudioFile;
		out.mIntro = mIntro;
		out.mLive = mLive;
		out.mVr = mVr;
		out.mSeekable = mSeekable;
		out.mSkipSec = mSkipSec;
		out.mForensicWaterMark = mForensicWaterMark;
		out.mThumbnailEnable = mThumbnailEnable;
		out.mThumbnailThread = mThumbnailThread;
		out.mVideoWaterMarkCode = mVideoWaterMarkCode;
		out.mVideoWaterMarkAlpha = mVideoWaterMarkAlpha;
		out.mVideoWaterMarkFontSize = mVideoWaterMarkFontSize;
		out.mVideoWaterMarkFontColor = mVideoWaterMarkFontColor;
		out.mVideoWaterMarkShowTime = mVideoWaterMarkShowTime;
		out.mVideoWaterMarkHideTime = mVideoWaterMarkHideTime;
		out.mVideoWaterMarkSpace = mVideoWaterMarkSpace;
		out.mVideoWaterMarkRandom = mVideoWaterMarkRandom;
		out.mSkin = mSkin;

		// Subtitles go through out's add methods, so the new SubtitleInfo instances belong to out.
		out.mSubtitles.clear();
		for (SubtitleInfo iter : mSubtitles) {
			out.addSubtitleInfo(iter.name, iter.url, iter.languageCode, iter.ai);
		}

		out.mSubtitlesSub.clear();
		for (SubtitleInfo iter : mSubtitlesSub) {
			out.addSubtitleSubInfo(iter.name, iter.url, iter.languageCode, iter.ai);
		}

		// The same ChattingInfo instance is shared, unlike the lists above.
		out.mChattingInfo = mChattingInfo;
		out.mServiceProviderMessage = mServiceProviderMessage;
	}

	/**
	 * Creates a section entry that only has a company; mContentType is not assigned, so
	 * getContentType returns null until setContentType is called.
	 */
	BratetixContent( String company ) {
		mSection = true;
		mCompany = company;
	}

	/**
	 * Parcel factory used by the SDK's Parcel framework.
	 */
	public static final Parcelable.Creator<BratetixContent> CREATOR = new Parcelable.Creator<BratetixContent>() {

		// Delegates to the parcel constructor, so the incoming parcel must use the download-shaped
		// layout.
		@Override
		public BratetixContent createFromParcel( Parcel in ) {

			return new BratetixContent( in );
		}

		// Returns an array of the given size with every slot null.
		@Override
		public BratetixContent[] newArray( int size ) {

			return new BratetixContent[ size ];
		}
	};

	public boolean isSection() {
		return mSection;
	}

	public String getMediaContentKeyMD5() {
		return mMediaContentKeyMD5;
	}

	public String getMediaPackageKey() {
		return mMediaPackageKey;
	}

	public void setMediaContentKey( String key ) {
		mMediaContentKey = key;
	}

	/**
	 * Throws NullPointerException instead of returning null, for example on a fresh instance
	 * before any key is loaded.
	 */
	public String getMediaContentKey() {
		if( mMediaContentKey == null ) {
			throw new NullPointerException();
		}

		return mMediaContentKey;
	}

	public String getChannelKey() {
		return mChannelKey;
	}

	/**
	 * Same contract as getMediaContentKey: a missing upload key throws instead of returning null.
	 */
	public String getUploadFileKey() {
		if( mUploadFileKey == null ) {
			throw new NullPointerException();
		}

		return mUploadFileKey;
	}

	public void setContentType( ContentType type ) {
		mContentType = type;
	}

	public ContentType getContentType() {
		return mContentType;
	}

	public String getCencSiteId() {
		return mCencSiteId;
	}

	public String getLicenseUrl() {
		return mLicenseUrl;
	}

	public String getLicenseKey() {
		return mLicenseKey;
	}

	public String getLicenseToken() {
		return mLicenseToken;
	}

	public String getCompany() {
		return mCompany;
	}

	public String getThumbnailPath() {
		return mThumbnailPath;
	}

	public String getOriginThumbnailPath() {
		return mOriginThumbnailPath;
	}

	public String getScreenShotPath() {
		return mScreenShotPath;
	}

	public String getAiScriptPath() { return mAiScriptPath; }

	public String getDefaultChapterLanguage() {
		return mDefaultChapterLanguage;
	}

	/**
	 * Returns the live list, which setForPlay clears and refills on each call.
	 */
	public List<ChapterInfo> getChapterInfos() {
		return mChapterInfos;
	}

	public String getCourse() {
		return mCourse;
	}

	public String getSubCourse() {
		return mSubCourse;
	}

	public String getTeacher() {
		return mTeacher;
	}

	public String getSynopsis() {
		return mSynopsis;
	}

	public String getDetailInfoUrl() {
		return mDetailInfoUrl;
	}

	public int getUriIndex() {
		return mUriIndex;
	}

	public void setUriIndex( int index ) {
		mUriIndex = index;
	}

	/**
	 * Stores the value as given, with no scaling, unlike the ×1000 applied in setByJson.
	 */
	public void setPlaytime( int playtime ) { mPlaytime = playtime; }

	public int getPlaytime() {
		return mPlaytime;
	}

	public int getStartAt() {
		return mStartAt;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setReceivedSize( long receiveSize ) {
		mReceivedSize = receiveSize;
	}

	public long getReceivedSize() {
		return mReceivedSize;
	}

	public void setReceivingSize( long receiveSize ) {
		mReceivingSize = receiveSize;
	}

	public long getReceivingSize() {
		return mReceivingSize;
	}

	public void setFileSize( long fileSize ) {
		mFileSize = fileSize;
	}

	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * True only after setByJson read invalid_file_size as true.
	 */
	public boolean IsInvalidFileSize() {
		return mInvalidFileSize;
	}

	public String getMediaUrl() {
		return mMediaUrl;
	}

	public void setLocalMediaUrl( String mediaUrl ) {
		mLocalMediaUrl = mediaUrl;
	}

	public String getLocalMediaUrl() {
		return mLocalMediaUrl;
	}

	public int getPlaySectionStart() {
		return mPlaySectionStart;
	}

	public int getPlaySectionEnd() {
		return mPlaySectionEnd;
	}

	public int getRepeatPlaySectionStart() {
		return mRepeatPlaySectionStart;
	}

	public int getRepeatPlaySectionEnd() {
		return mRepeatPlaySectionEnd;
	}

	public boolean getDisablePlayRate() {
		return mDisablePlayRate;
	}

	public int getPlaybackLimitDuration() {
		return mPlaybackLimitDuration;
	}

	public String getPlaybackLimitMessage() {
		return mPlaybackLimitMessage;
	}

	public int getSeekableEnd() {
		return mSeekableEnd;
	}

	/**
	 * Empty string by default, never null unless a loader stores null.
	 */
	public String getCaptionStyle() {
		return mCaptionStyle;
	}

	public boolean isVmCheck() {
		return mVmCheck;
	}

	public void setDownloadPercent( int percent ) {
		mPercent = percent;
	}

	public int getDownloadPercent() {
		return mPercent;
	}

	public void setDownloadCompleted( boolean complete ) {
		mDownloadComplete = complete;
	}

	public boolean isCompleted() {
		return mDownloadComplete;
	}

	public void setDownloadError( boolean bError ) {
		mDownloadError = bError;
	}

	public boolean getDownloadError() {
		return mDownloadError;
	}

	public void setLoaded( boolean bLoaded ) {
		mLoaded = bLoaded;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public String getNextEpisodeCallbackUrl() {
		return mNextEpisodeCallbackUrl;
	}

	public String getNextEpisodeCallbackData() {
		return mNextEpisodeCallbackData;
	}

	public int getNextEpisodeShowTime() {
		return mNextEpisodeShowTime;
	}

	public boolean isNextEpisodeShowButton() {
		return mNextEpisodeShowButton;
	}

	public boolean getForceNScreen() {
		return mForceNScreen;
	}

	public int getMaxPlaybackRate() {
		return mMaxPlaybackRate;
	}

	public boolean useBlockEmulator() {
		return mBlockEmulator;
	}

	public boolean isIgnoreZero() {
		return mIgnoreZero;
	}

	public boolean isDisableBackgroundAudio() { return mDisableBackgroundAudio; }

	public boolean getMute() {
		return mMute;
	}

	public boolean getDisableTvOut() {
		return mDisableTvOut;
	}

	public String getUalErrorReportUrl() {
		return mUalErrorReportUrl;
	}

	public String getErrorReportUrl() {
		return mErrorReportUrl;
	}

	public String getOnAirUrl() {
		return mOnAirUrl;
	}

	public String getConcurrentUserUrl() {
		return mConcurrentUserUrl;
	}

	public int getConcurrentUserInterval() {
		return mConcurrentUserInterval;
	}

	public String getContentProvierKey() {
		return mContentProvierKey;
	}

	public String getContentProvierName() {
		return mContentProvierName;
	}

	public String getErrorAdditionalInfo() {
		return mErrorAdditionalInfo;
	}

	public String getClientIP() {
		return mClientIP;
	}

	public String getQoeSessionUrl() {
		return mQoeSessionUrl;
	}

	public String getQoeNetworkUrl() {
		return mQoeNetworkUrl;
	}

	public String getPlaybackUrl() {
		return mQoePlaybackUrl;
	}

	public String getQoeSecretKey() {
		return mQoeSecretKey;
	}

	public String getActionStatsUrl() { return mActionStatsUrl; }

	public String getActionStatsSecretKey() { return mActionStatsSecretKey; }

	public boolean isAudioFile() { return mAudioFile; }

	public boolean isIntro() { return mIntro; }

	public boolean getSeekable() {
		return mSeekable;
	}

	public int getSkipSec() {
		return mSkipSec;
	}

	public String getForensicWaterMark() {
		return mForensicWaterMark;
	}

	/**
	 * Requires a non-null, non-empty value that is not the text "null" in any letter case, so
	 * "NULL" and "" both give false.
	 */
	public boolean hasForensicWaterMark() {
		return ( mForensicWaterMark != null ) && ( mForensicWaterMark.compareToIgnoreCase( "null" ) != 0 ) && ( mForensicWaterMark.length() > 0 );
	}

	public boolean isThumbnailEnable() { return mThumbnailEnable; }

	/**
	 * Inverse of the thread flag, so a thumbnail setting with thread true reports false here.
	 */
	public boolean isThumbnailDownloadSync() { return !mThumbnailThread; }

	public String getVideoWaterMarkCode() {
		return mVideoWaterMarkCode;
	}

	public int getVideoWaterMarkAlpha() {
		return mVideoWaterMarkAlpha;
	}

	public int getVideoWaterMarkFontSize() {
		return mVideoWaterMarkFontSize;
	}

	public int getVideoWaterMarkFontColor() {
		return mVideoWaterMarkFontColor;
	}

	public int getVideoWaterMarkShowTime() {
		return mVideoWaterMarkShowTime;
	}

	public int getVideoWaterMarkHideTime() {
		return mVideoWaterMarkHideTime;
	}

	public int getVideoWaterMarkSpace() {
		return mVideoWaterMarkSpace;
	}

	public boolean isVideoWaterMarkRandom() {
		return mVideoWaterMarkRandom;
	}

	public boolean isLive() { return mLive; }

	public boolean isVr() { return mVr; }

	public int getExpirationDate() {
		return mExpirationDate;
	}

	public int getTotalExpirationCount() {
		return mTotalExpirationCount;
	}

	public int getExpirationCount() {
		return mExpirationCount;
	}

	public int getTotalExpirationPlaytime() {
		return mTotalExpirationPlaytime;
	}

	public int getExpirationPlaytime() {
		return mExpirationPlaytime;
	}

	public boolean getExpirationRefreshPopup() {
		return mExpirationRefreshPopup;
	}

	public void setContentExpired( boolean expired ) {
		mContentExpired = expired;
	}

	public boolean isContentExpirated() {
		return mContentExpired;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public int getBitrate() {
		return mBitrate;
	}

	/**
	 * True when any one of the date, total count or total playtime is positive; with date 0, count
	 * 0 and playtime 5 it returns true, and with all three at 0 or below it returns false.
	 */
	public boolean isDrm() {
		if(mExpirationDate > 0 || mTotalExpirationCount > 0 || mTotalExpirationPlaytime > 0) {
			return true;
		}
		return false;
	}

	public void setDownloading( boolean downloading ) {
		mDownloading = downloading;
	}

	public boolean isDownloading() {
		return mDownloading;
	}

	/**
	 * Sets the cancel flag one way; within this class only copy from an uncancelled instance
	 * clears it again.
	 */
	public void setDownloadCanceled() {
		mDownloadCanceled = true;
	}

	public boolean isDownloadCanceled() {
		return mDownloadCanceled;
	}

	public String getSkinString() {
		return mSkin;
	}

	// subtitle
	private void addSubtitleInfo( String name, String url, String languageCode, boolean ai ) {
		SubtitleInfo info = new SubtitleInfo();

		info.name = name;
		info.url = url;
		info.languageCode = languageCode;
		info.ai = ai;

		mSubtitles.add( info );
	}

	/**
	 * Same as addSubtitleInfo but appends to the secondary list; neither checks for duplicates, so
	 * a repeated entry is kept twice.
	 */
	private void addSubtitleSubInfo( String name, String url, String languageCode, boolean ai ) {
		SubtitleInfo info = new SubtitleInfo();

		info.name = name;
		info.url = url;
		info.languageCode = languageCode;
		info.ai = ai;

		mSubtitlesSub.add( info );
	}

	/**
	 * Creates the inner-class instance bound to this object, which a non-static ChattingInfo
	 * needs.
	 */
	private ChattingInfo makeChattingInfo() {
		return new ChattingInfo();
	}

	/**
	 * Null until a load with visible chat, and again null after a setByJson load where chat is
	 * hidden.
	 */
	public ChattingInfo getChattingInfo() {
		return mChattingInfo;
	}

	/**
	 * Returns the live Vector; setByJson clears it through this getter before refilling it.
	 */
	public Vector<SubtitleInfo> getSubtitleInfo() {
		return mSubtitles;
	}

	public Vector<SubtitleInfo> getSubtitleSubInfo() {
		return mSubtitlesSub;
	}

	public String getServiceProviderMessage() {
		return mServiceProviderMessage;
	}

	public void setServiceProviderMessage(String message) {
		mServiceProviderMessage = message;
	}

	/**
	 * Builds a labelled multi-line dump by string concatenation, with nested sections in
	 * parentheses or brackets. Values are printed as stored, null included, and that covers URLs
	 * and keys.
	 */
	@Override
	public String toString() {
		String dump = "";
		dump += "ContentType (" + mContentType + ")\n";
		dump += "Title (" + mSubCourse + ")\n";
		dump += "MediaContentKey (" + mMediaContentKey + ")\n";
		dump += "MediaContentKeyMD5 (" + mMediaContentKeyMD5 + ")\n";
		dump += "ChannelKey (" + mChannelKey + ")\n";
		dump += "UploadFileKey (" + mUploadFileKey + ")\n";
		dump += "ThumbnailPath (" + mThumbnailPath + ")\n";
		dump += "OriginThumbnailPath (" + mOriginThumbnailPath + ")\n";
		dump += "ScreenShotPath (" + mScreenShotPath + ")\n";
		dump += "DetailInfoUrl (" + mDetailInfoUrl + ")\n";
		dump += "UriIndex (" + mUriIndex + ")\n";
		dump += "Playtime (" + mPlaytime + ")\n";
		dump += "StartAt (" + mStartAt + ")\n";
		dump += "Duration (" + mDuration + ")\n";
		dump += "Received Size (" + mReceivedSize + ")\n";
		dump += "File Size (" + mFileSize + ")\n";
		dump += "Download Percent (" + mPercent + ")\n";
		dump += "Download Complete (" + mDownloadComplete + ")\n";
		dump += "Vm Check (" + mVmCheck + ")\n";
		dump += "Media Url (" + mMediaUrl + ")\n";
		dump += "Local Media Url (" + mLocalMediaUrl + ")\n";
		dump += "Play Section (\n";
		dump += "    Start (" + mPlaySectionStart + ")\n";
		dump += "    End (" + mPlaySectionEnd + ")\n";
		dump += ")\n";
		dump += "Repeat Play Section (\n";
		dump += "    Start (" + mRepeatPlaySectionStart + ")\n";
		dump += "    End (" + mRepeatPlaySectionEnd + ")\n";
		dump += ")\n";
		dump += "Playback Limit (\n";
		dump += "    Duration (" + mPlaybackLimitDuration + ")\n";
		dump += "    Message (" + mPlaybackLimitMessage + ")\n";
		dump += ")\n";
		dump += "Expiration Date (" + mExpirationDate + ")\n";
		dump += "Total Expiration Count (" + mTotalExpirationCount + ")\n";
		dump += "Expiration Count (" + mExpirationCount + ")\n";
		dump += "Total Expiration Playtime (" + mTotalExpirationPlaytime + ")\n";
		dump += "Expiration Playtime (" + mExpirationPlaytime + ")\n";
		dump += "Expiration Refresh Popup (" + mExpirationRefreshPopup + ")\n";
		dump += "Content Expired (" + mContentExpired + ")\n";
		dump += "Video Width (" + mVideoWidth + ")\n";
		dump += "Video Height (" + mVideoHeight + ")\n";
		dump += "Bitrate (" + mBitrate + ")\n";
		dump += "Thumbnail Enable (" + mThumbnailEnable + ")\n";
		dump += "Thumbnail Thread (" + mThumbnailThread + ")\n";
		dump += "Subtitle Path (" + mSubtitlePath + ")\n";
		dump += "Next Episode (\n";
		dump += "    Callback URL (" + mNextEpisodeCallbackUrl + ")\n";
		dump += "    Callback Data (" + mNextEpisodeCallbackData + ")\n";
		dump += "    Show Time (" + mNextEpisodeShowTime + ")\n";
		dump += "    Show Button (" + mNextEpisodeShowButton + ")\n";
		dump += ")\n";
		dump += "Force NSCreen (" + mForceNScreen + ")\n";
		dump += "Max Playback Rate (" + mMaxPlaybackRate + ")\n";
		dump += "Block Emulator (" + mBlockEmulator + ")\n";
		dump += "Ignore Zero (" + mIgnoreZero + ")\n";
		dump += "Disable Background Audio (" + mDisableBackgroundAudio + ")\n";
		dump += "Mute (" + mMute + ")\n";
		dump += "Disable TvOut (" + mDisableTvOut + ")\n";
		dump += "UalErrorReportUrl (" + mUalErrorReportUrl + ")\n";
		dump += "ErrorReportUrl (" + mErrorReportUrl + ")\n";
		dump += "OnAirUrl (" + mOnAirUrl + ")\n";
		dump += "ConcurrentUserUrl (" + mConcurrentUserUrl + ")\n";
		dump += "ConcurrentUserInterval (" + mConcurrentUserInterval + ")\n";
		dump += "ContentProvierKey (" + mContentProvierKey + ")\n";
		dump += "ContentProvierName (" + mContentProvierName + ")\n";
		dump += "ErrorAdditionalInfo (" + mErrorAdditionalInfo + ")\n";
		dump += "Client IP (" + mClientIP + ")\n";
		dump += "QoeSessionUrl (" + mQoeSessionUrl + ")\n";
		dump += "QoeNetworkUrl (" + mQoeNetworkUrl + ")\n";
		dump += "QoePlaybackUrl (" + mQoePlaybackUrl + ")\n";
		dump += "QoeSecretKey (" + mQoeSecretKey + ")\n";
		dump += "ActionStatsUrl (" + mActionStatsUrl + ")\n";
		dump += "ActionStatsSecretKey (" + mActionStatsSecretKey + ")\n";
		dump += "AudioFile (" + mAudioFile + ")\n";
		dump += "Intro (" + mIntro + ")\n";
		dump += "Seekable (" + mSeekable + ")\n";
		dump += "Live (" + mLive + ")\n";
		dump += "VR (" + mVr + ")\n";
		dump += "Skip Sec (" + mSkipSec + ")\n";
		dump += "ForensicWaterMark (" + mForensicWaterMark + ")\n";
		dump += "SiteId (" + mCencSiteId + ")\n";
		dump += "LicenseUrl (" + mLicenseUrl + ")\n";
		dump += "LicenseKey (" + mLicenseKey + ")\n";
		dump += "LicenseToken (" + mLicenseToken + ")\n";
		dump += "AiScriptPath (" + mAiScriptPath + ")\n";
		dump += "DefaultChapterLanguage (" + mDefaultChapterLanguage + ")\n";
		dump += "ChapterInfos [\n";
		// Prints each language followed by its chapters as position and value pairs, in stored
		// order.
		for (int i = 0; i < mChapterInfos.size(); i++) {
			ChapterInfo chapterInfo = mChapterInfos.get(i);
			dump += "    " + chapterInfo.language + "[\n";
			for (int j = 0; j < chapterInfo.chapters.size(); j++) {
				ChapterInfo.Chapter chapter = chapterInfo.chapters.get(j);
				dump += "        { pos '" + chapter.position + "' val '" + chapter.value + "' }\n";
			}
			dump += "    ]\n";
		}
		dump += "]\n";
		// The subtitle sections appear only for non-empty lists, and the chat section only when
		// chat data is present.
		if( ( mSubtitles != null ) && ( mSubtitles.size() > 0 ) ) {
			dump += "Subtitle (";
			Iterator<SubtitleInfo> iter =  mSubtitles.iterator();
			while( iter.hasNext() ) {
				SubtitleInfo info = iter.next();
				dump += String.format( "\n   name '%s' code '%s' url '%s'\n", info.name, info.languageCode, info.url );
			}
			dump += ")\n";
		}
		if( ( mSubtitlesSub != null ) && ( mSubtitlesSub.size() > 0 ) ) {
			dump += "SubtitleSub (";
			Iterator<SubtitleInfo> iter =  mSubtitlesSub.iterator();
			while( iter.hasNext() ) {
				SubtitleInfo info = iter.next();
				dump += String.format( "\n   name '%s' code '%s' url '%s'\n", info.name, info.languageCode, info.url );
			}
			dump += ")\n";
		}
		if( mChattingInfo != null ) {
			dump += "Chatting (\n";
			dump += "           kind:" + mChattingInfo.kind + "\n";
			dump += "           position:" + mChattingInfo.position + "\n";
			dump += "           isVisible:" + mChattingInfo.isVisible + "\n";
			dump += "           isAdmin:" + mChattingInfo.isAdmin + "\n";
			dump += "           isAnonymous:" + mChattingInfo.isAnonymous + "\n";
			dump += "           bDisableDefaultProfilePhoto:" + mChattingInfo.bDisableDefaultProfilePhoto + "\n";
			dump += "           roomId:" + mChattingInfo.roomId + "\n";
			dump += "           chatServer:" + mChattingInfo.chatServer + "\n";
			dump += "           helloMessage:" + mChattingInfo.helloMessage + "\n";
			dump += "           userName:" + mChattingInfo.userName + "\n";
			dump += "           userId:" + mChattingInfo.userId + "\n";
			dump += "           photoUrl:" + mChattingInfo.photoUrl + "\n";
			dump += "           mainUrl:" + mChattingInfo.mainUrl + ")\n";
		}

		return dump;
	}
}
