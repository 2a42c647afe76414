package net.valremex.andee;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.valremex.andee";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "0.15.0";
  public static final String CODEFLYING_DOMAIN = "service.example";
  public static final boolean CODEFLYING_ENABLED = true;
  public static final String CODEFLYING_KEY = "";
  public static final boolean CODEFLYING_SSL_ENABLED = true;
  public static final String DEFAULT_LANG = "en";
  public static final String DEFAULT_THINKING = "off";
  public static final String GOOGLE_VOICE_ASR_MODEL = "gemini-3.5-transcribe-live-preview";
  public static final String GOOGLE_VOICE_BASE_URL = "https://aiplatform.googleapis.com/v1";
  public static final String GOOGLE_VOICE_KEY = "";
  public static final String GOOGLE_VOICE_LOCATION = "asia-northeast1";
  public static final String GOOGLE_VOICE_PROJECT = "";
  public static final String GOOGLE_VOICE_TTS_MODEL = "gemini-3.1-flash-tts-preview";
}
