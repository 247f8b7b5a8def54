/*
 * Stand-in for libAirWingsLib, the game's native engine and renderer, which is not part of this
 * repository and is not rebuilt here. It defines every native method that
 * com.ixrarel.airwings.AirWingsLib declares so that the Java side loads and runs; each one does
 * nothing, and the two that answer a boolean answer false (the engine did not take the key).
 */
#include <jni.h>

#define ENGINE_CALL(name, ...) \
	JNIEXPORT void JNICALL Java_com_ixrarel_airwings_AirWingsLib_##name(JNIEnv *env, jobject self, ##__VA_ARGS__) {}

ENGINE_CALL(GameInitialize, jint width, jint height, jint textureWidth, jboolean textures)
ENGINE_CALL(touchesBegan, jlong id, jint x, jint y)
ENGINE_CALL(touchesMoved, jlong id, jint x, jint y)
ENGINE_CALL(touchesEnded, jlong id, jint x, jint y)
ENGINE_CALL(updateAccelerate, jfloat accX, jfloat accY, jfloat accZ)
ENGINE_CALL(musicSwitchAction, jboolean switchTo)
ENGINE_CALL(sfxSwitchAction, jboolean switchTo)
ENGINE_CALL(musicSliderMoved, jfloat newX)
ENGINE_CALL(sfxSliderAction, jfloat newX)
ENGINE_CALL(controlSensitivitySliderAction, jfloat newX)
ENGINE_CALL(videoQualitySliderAction, jfloat newX)
ENGINE_CALL(toggleVibrationAction, jboolean switchTo)
ENGINE_CALL(didReceiveData, jbyteArray data, jint numBytes, jlong args, jboolean reliable)
ENGINE_CALL(closeCredits)
ENGINE_CALL(closePause, jint choice)
ENGINE_CALL(askRestoreClosed, jint choice)
ENGINE_CALL(closeSettings)
ENGINE_CALL(setCredentials, jobjectArray credentials)
ENGINE_CALL(doneUpgrade)
ENGINE_CALL(closeCheat, jint choice)
ENGINE_CALL(gotMatchPlayer, jlong id)
ENGINE_CALL(gotLocalPlayer, jlong id)
ENGINE_CALL(gotPlayersSoStartGame)
ENGINE_CALL(playerChangedState, jlong id, jint state)
ENGINE_CALL(stopSounds, jbooleanArray sounds)
ENGINE_CALL(attachJNIThread)
ENGINE_CALL(setButtonPositions, jfloatArray positions)
ENGINE_CALL(setUpgrades, jbooleanArray upgrades)
ENGINE_CALL(cancelUpgrade)
ENGINE_CALL(LevelDownloadComplete, jint level)
ENGINE_CALL(LevelStoredInAssets, jint level)
ENGINE_CALL(AirWingsShutdown)
ENGINE_CALL(HeartBeatTimerCallback)
ENGINE_CALL(setTaps, jint numTaps)
ENGINE_CALL(doUpgrade)

JNIEXPORT jboolean JNICALL Java_com_ixrarel_airwings_AirWingsLib_openMenu(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_ixrarel_airwings_AirWingsLib_backPressed(JNIEnv *env, jobject self) { return JNI_FALSE; }
