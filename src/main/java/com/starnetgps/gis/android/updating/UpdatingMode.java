/*
 * Three outcomes of a version check, passed to handlers as ordinals.
 */
package com.starnetgps.gis.android.updating;

/**
 * 更新检查的结果：没有新版本、有非必要的新版本、有必要的新版本（当前版本已低于最低可用版本）
 */
public enum UpdatingMode {
	HAS_NOT_NEW,
	HAS_UNNECESSARY_NEW,
	HAS_NECESSARY_NEW
}
