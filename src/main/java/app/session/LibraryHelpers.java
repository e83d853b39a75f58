/*
 * Gathers static helpers: styleable attribute id arrays, text appending, range clamping, index
 * checks with descriptive messages, a hash mixer, a UTF-8 validity scan, and a set of Parcel
 * writers. The Parcel writers share one layout. Each field starts with an int that ORs the field
 * id with a size tag. Variable-size fields go through beginObjectHeader, which reserves a length
 * slot that finishObjectHeader fills once the payload is written, so each begin must be paired
 * with a finish after the payload and before the next field. As a Function, an instance turns a
 * Cursor into one byte array by joining the column 0 blob of each remaining row.
 */
package app.session;

import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.lifecycle.ViewModelStoreOwner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Instances carry no fields, so every instance behaves the same. The raw Function type means apply
 * accepts any Object and casts it to Cursor, throwing ClassCastException for anything else.
 */
public class LibraryHelpers
    implements Function
{

    /**
     * Each array lists attribute ids for one kind of view. An entry's position is its index in any
     * TypedArray obtained with the array, so inserting or reordering entries shifts every index
     * after it. Framework attributes come first, then the app's own R.attr entries, and every
     * array here keeps that order.
     */
    public static final int appBarLayoutAttrs[] = {
        android.R.attr.background, android.R.attr.touchscreenBlocksFocus, android.R.attr.keyboardNavigationCluster, uk.org.dradafen.cast.castLocal.ptc.R.attr.elevation, uk.org.dradafen.cast.castLocal.ptc.R.attr.expanded, uk.org.dradafen.cast.castLocal.ptc.R.attr.liftOnScroll, uk.org.dradafen.cast.castLocal.ptc.R.attr.liftOnScrollTargetViewId, uk.org.dradafen.cast.castLocal.ptc.R.attr.statusBarForeground
    };
    public static final int appBarBehaviorAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_scrollEffect, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_scrollFlags, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_scrollInterpolator
    };
    /**
     * Framework maxWidth, maxHeight and elevation hold indexes 0 to 2, and the app's attributes
     * start at index 3.
     */
    public static final int bottomSheetAttrs[] = {
        android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.elevation, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_draggable, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_expandedOffset, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_fitToContents, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_halfExpandedRatio, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_hideable, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_peekHeight, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_saveFlags, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_skipCollapsed, uk.org.dradafen.cast.castLocal.ptc.R.attr.gestureInsetBottomIgnored, uk.org.dradafen.cast.castLocal.ptc.R.attr.marginLeftSystemWindowInsets, uk.org.dradafen.cast.castLocal.ptc.R.attr.marginRightSystemWindowInsets, uk.org.dradafen.cast.castLocal.ptc.R.attr.marginTopSystemWindowInsets, uk.org.dradafen.cast.castLocal.ptc.R.attr.paddingBottomSystemWindowInsets, uk.org.dradafen.cast.castLocal.ptc.R.attr.paddingLeftSystemWindowInsets, uk.org.dradafen.cast.castLocal.ptc.R.attr.paddingRightSystemWindowInsets, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.paddingTopSystemWindowInsets, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearanceOverlay
    };
    public static final int chipAttrs[] = {
        android.R.attr.textAppearance, android.R.attr.textSize, android.R.attr.textColor, android.R.attr.ellipsize, android.R.attr.maxWidth, android.R.attr.text, android.R.attr.checkable, uk.org.dradafen.cast.castLocal.ptc.R.attr.checkedIcon, uk.org.dradafen.cast.castLocal.ptc.R.attr.checkedIconEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.checkedIconTint, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.checkedIconVisible, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipBackgroundColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipCornerRadius, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipEndPadding, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipIcon, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipIconEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipIconSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipIconTint, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.chipIconVisible, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipMinHeight, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipMinTouchTargetSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipStartPadding, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipStrokeColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipStrokeWidth, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipSurfaceColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.closeIcon, uk.org.dradafen.cast.castLocal.ptc.R.attr.closeIconEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.closeIconEndPadding, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.closeIconSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.closeIconStartPadding, uk.org.dradafen.cast.castLocal.ptc.R.attr.closeIconTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.closeIconVisible, uk.org.dradafen.cast.castLocal.ptc.R.attr.ensureMinTouchTargetSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.hideMotionSpec, uk.org.dradafen.cast.castLocal.ptc.R.attr.iconEndPadding, uk.org.dradafen.cast.castLocal.ptc.R.attr.iconStartPadding, uk.org.dradafen.cast.castLocal.ptc.R.attr.rippleColor, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearanceOverlay, uk.org.dradafen.cast.castLocal.ptc.R.attr.showMotionSpec, uk.org.dradafen.cast.castLocal.ptc.R.attr.textEndPadding, uk.org.dradafen.cast.castLocal.ptc.R.attr.textStartPadding
    };
    public static final int chipGroupAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.checkedChip, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipSpacing, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipSpacingHorizontal, uk.org.dradafen.cast.castLocal.ptc.R.attr.chipSpacingVertical, uk.org.dradafen.cast.castLocal.ptc.R.attr.selectionRequired, uk.org.dradafen.cast.castLocal.ptc.R.attr.singleLine, uk.org.dradafen.cast.castLocal.ptc.R.attr.singleSelection
    };
    public static final int clockFaceAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.clockFaceBackgroundColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.clockNumberTextColor
    };
    public static final int clockHandAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.clockHandColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.materialCircleRadius, uk.org.dradafen.cast.castLocal.ptc.R.attr.selectorSize
    };
    public static final int extendedFabAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_autoHide, uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_autoShrink
    };
    public static final int floatingActionButtonAttrs[] = {
        android.R.attr.enabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundTintMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.borderWidth, uk.org.dradafen.cast.castLocal.ptc.R.attr.elevation, uk.org.dradafen.cast.castLocal.ptc.R.attr.ensureMinTouchTargetSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.fabCustomSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.fabSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.hideMotionSpec, uk.org.dradafen.cast.castLocal.ptc.R.attr.hoveredFocusedTranslationZ, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.maxImageSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.pressedTranslationZ, uk.org.dradafen.cast.castLocal.ptc.R.attr.rippleColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearanceOverlay, uk.org.dradafen.cast.castLocal.ptc.R.attr.showMotionSpec, uk.org.dradafen.cast.castLocal.ptc.R.attr.useCompatPadding
    };
    public static final int scrollAwareFabAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_autoHide
    };
    public static final int flowLayoutAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.itemSpacing, uk.org.dradafen.cast.castLocal.ptc.R.attr.lineSpacing
    };
    public static final int frameLayoutAttrs[] = {
        android.R.attr.foreground, android.R.attr.foregroundGravity, uk.org.dradafen.cast.castLocal.ptc.R.attr.foregroundInsidePadding
    };
    public static final int spinnerAttrs[] = {
        android.R.attr.inputType, uk.org.dradafen.cast.castLocal.ptc.R.attr.simpleItemLayout, uk.org.dradafen.cast.castLocal.ptc.R.attr.simpleItems
    };
    public static final int materialButtonAttrs[] = {
        android.R.attr.background, android.R.attr.insetLeft, android.R.attr.insetRight, android.R.attr.insetTop, android.R.attr.insetBottom, android.R.attr.checkable, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundTintMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerRadius, uk.org.dradafen.cast.castLocal.ptc.R.attr.elevation, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.icon, uk.org.dradafen.cast.castLocal.ptc.R.attr.iconGravity, uk.org.dradafen.cast.castLocal.ptc.R.attr.iconPadding, uk.org.dradafen.cast.castLocal.ptc.R.attr.iconSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.iconTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.iconTintMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.rippleColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearanceOverlay, uk.org.dradafen.cast.castLocal.ptc.R.attr.strokeColor, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.strokeWidth
    };
    public static final int toggleButtonGroupAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.checkedButton, uk.org.dradafen.cast.castLocal.ptc.R.attr.selectionRequired, uk.org.dradafen.cast.castLocal.ptc.R.attr.singleSelection
    };
    public static final int calendarAttrs[] = {
        android.R.attr.windowFullscreen, uk.org.dradafen.cast.castLocal.ptc.R.attr.dayInvalidStyle, uk.org.dradafen.cast.castLocal.ptc.R.attr.daySelectedStyle, uk.org.dradafen.cast.castLocal.ptc.R.attr.dayStyle, uk.org.dradafen.cast.castLocal.ptc.R.attr.dayTodayStyle, uk.org.dradafen.cast.castLocal.ptc.R.attr.nestedScrollable, uk.org.dradafen.cast.castLocal.ptc.R.attr.rangeFillColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.yearSelectedStyle, uk.org.dradafen.cast.castLocal.ptc.R.attr.yearStyle, uk.org.dradafen.cast.castLocal.ptc.R.attr.yearTodayStyle
    };
    public static final int menuItemAttrs[] = {
        android.R.attr.insetLeft, android.R.attr.insetRight, android.R.attr.insetTop, android.R.attr.insetBottom, uk.org.dradafen.cast.castLocal.ptc.R.attr.itemFillColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.itemShapeAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.itemShapeAppearanceOverlay, uk.org.dradafen.cast.castLocal.ptc.R.attr.itemStrokeColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.itemStrokeWidth, uk.org.dradafen.cast.castLocal.ptc.R.attr.itemTextColor
    };
    public static final int checkboxAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.buttonTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.centerIfNoTextEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.useMaterialThemeColors
    };
    public static final int switchAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.buttonTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.useMaterialThemeColors
    };
    public static final int shapeAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearanceOverlay
    };
    /**
     * The framework lineHeight and the app's lineHeight are distinct ids, so they take separate
     * indexes 1 and 2.
     */
    public static final int letterSpacingAttrs[] = {
        android.R.attr.letterSpacing, android.R.attr.lineHeight, uk.org.dradafen.cast.castLocal.ptc.R.attr.lineHeight
    };
    public static final int textAppearanceSpacingAttrs[] = {
        android.R.attr.textAppearance, android.R.attr.lineHeight, uk.org.dradafen.cast.castLocal.ptc.R.attr.lineHeight
    };
    public static final int toolbarAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.logoAdjustViewBounds, uk.org.dradafen.cast.castLocal.ptc.R.attr.logoScaleType, uk.org.dradafen.cast.castLocal.ptc.R.attr.navigationIconTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.subtitleCentered, uk.org.dradafen.cast.castLocal.ptc.R.attr.titleCentered
    };
    public static final int circleRadiusAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.materialCircleRadius
    };
    public static final int bottomSheetOverlapAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.behavior_overlapTop
    };
    public static final int shapeCornerAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerFamily, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerFamilyBottomLeft, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerFamilyBottomRight, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerFamilyTopLeft, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerFamilyTopRight, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerSize, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerSizeBottomLeft, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerSizeBottomRight, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerSizeTopLeft, uk.org.dradafen.cast.castLocal.ptc.R.attr.cornerSizeTopRight
    };
    public static final int snackbarAttrs[] = {
        android.R.attr.maxWidth, uk.org.dradafen.cast.castLocal.ptc.R.attr.actionTextColorAlpha, uk.org.dradafen.cast.castLocal.ptc.R.attr.animationMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundOverlayColorAlpha, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.backgroundTintMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.elevation, uk.org.dradafen.cast.castLocal.ptc.R.attr.maxActionInlineWidth
    };
    public static final int textAppearanceAttrs[] = {
        android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.textColorHint, android.R.attr.textColorLink, android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius, 
        android.R.attr.fontFamily, android.R.attr.textFontWeight, uk.org.dradafen.cast.castLocal.ptc.R.attr.fontFamily, uk.org.dradafen.cast.castLocal.ptc.R.attr.fontVariationSettings, uk.org.dradafen.cast.castLocal.ptc.R.attr.textAllCaps, uk.org.dradafen.cast.castLocal.ptc.R.attr.textLocale
    };
    public static final int textInputFocusAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.textInputLayoutFocusedRectEnabled
    };
    public static final int textInputAttrs[] = {
        android.R.attr.enabled, android.R.attr.textColorHint, android.R.attr.maxWidth, android.R.attr.minWidth, android.R.attr.hint, android.R.attr.maxEms, android.R.attr.minEms, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxBackgroundColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxBackgroundMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxCollapsedPaddingTop, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.boxCornerRadiusBottomEnd, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxCornerRadiusBottomStart, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxCornerRadiusTopEnd, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxCornerRadiusTopStart, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxStrokeColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxStrokeErrorColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxStrokeWidth, uk.org.dradafen.cast.castLocal.ptc.R.attr.boxStrokeWidthFocused, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.counterEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.counterMaxLength, uk.org.dradafen.cast.castLocal.ptc.R.attr.counterOverflowTextAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.counterOverflowTextColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.counterTextAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.counterTextColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.endIconCheckable, uk.org.dradafen.cast.castLocal.ptc.R.attr.endIconContentDescription, uk.org.dradafen.cast.castLocal.ptc.R.attr.endIconDrawable, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.endIconMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.endIconTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.endIconTintMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.errorContentDescription, uk.org.dradafen.cast.castLocal.ptc.R.attr.errorEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.errorIconDrawable, uk.org.dradafen.cast.castLocal.ptc.R.attr.errorIconTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.errorIconTintMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.errorTextAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.errorTextColor, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.expandedHintEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.helperText, uk.org.dradafen.cast.castLocal.ptc.R.attr.helperTextEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.helperTextTextAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.helperTextTextColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.hintAnimationEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.hintEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.hintTextAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.hintTextColor, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.passwordToggleContentDescription, uk.org.dradafen.cast.castLocal.ptc.R.attr.passwordToggleDrawable, uk.org.dradafen.cast.castLocal.ptc.R.attr.passwordToggleEnabled, uk.org.dradafen.cast.castLocal.ptc.R.attr.passwordToggleTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.passwordToggleTintMode, uk.org.dradafen.cast.castLocal.ptc.R.attr.placeholderText, uk.org.dradafen.cast.castLocal.ptc.R.attr.placeholderTextAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.placeholderTextColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.prefixText, uk.org.dradafen.cast.castLocal.ptc.R.attr.prefixTextAppearance, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.prefixTextColor, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.shapeAppearanceOverlay, uk.org.dradafen.cast.castLocal.ptc.R.attr.startIconCheckable, uk.org.dradafen.cast.castLocal.ptc.R.attr.startIconContentDescription, uk.org.dradafen.cast.castLocal.ptc.R.attr.startIconDrawable, uk.org.dradafen.cast.castLocal.ptc.R.attr.startIconTint, uk.org.dradafen.cast.castLocal.ptc.R.attr.startIconTintMode, 
        uk.org.dradafen.cast.castLocal.ptc.R.attr.suffixText, uk.org.dradafen.cast.castLocal.ptc.R.attr.suffixTextAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.suffixTextColor
    };
    public static final int materialThemeAttrs[] = {
        android.R.attr.textAppearance, uk.org.dradafen.cast.castLocal.ptc.R.attr.enforceMaterialTheme, uk.org.dradafen.cast.castLocal.ptc.R.attr.enforceTextAppearance
    };
    /**
     * Index 0 is name, 1 is id and 2 is tag. nameTagAttrs below drops id, so tag moves to index 1
     * there.
     */
    public static final int viewTagAttrs[] = {
        android.R.attr.name, android.R.attr.id, android.R.attr.tag
    };
    public static final int nameTagAttrs[] = {
        android.R.attr.name, android.R.attr.tag
    };
    public static final int coordinatorAttrs[] = {
        uk.org.dradafen.cast.castLocal.ptc.R.attr.keylines, uk.org.dradafen.cast.castLocal.ptc.R.attr.statusBarBackground
    };
    public static final int coordinatorChildAttrs[] = {
        android.R.attr.layout_gravity, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_anchor, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_anchorGravity, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_behavior, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_dodgeInsetEdges, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_insetEdge, uk.org.dradafen.cast.castLocal.ptc.R.attr.layout_keyline
    };


    /**
     * Appends obj to appendable in text form. A non-null transform decides the text; otherwise a
     * CharSequence or null is passed through as is, a Character is appended as a single char, and
     * anything else goes through String.valueOf. For example, Integer 42 with no transform appends
     * "42".
     */
    public static final void appendTo(Appendable appendable, Object obj, Function transform)
        throws IOException
    {
        CharSequence text;
        if(transform != null)
        {
            // The transform's result must be a CharSequence or null, or the cast below throws
            // ClassCastException; the Character and String.valueOf cases are never tried on it.
            obj = transform.apply(obj);
            text = (CharSequence)obj;
        } else
        if(obj == null ? false : !(obj instanceof CharSequence))
        {
            if(obj instanceof Character)
            {
                appendable.append(((Character)obj).charValue());
                return;
            } else
            {
                obj = String.valueOf(obj);
                text = (CharSequence)obj;
            }
        } else
        {
            // Reached for a CharSequence or for null; Appendable.append with a null CharSequence
            // appends the four characters "null".
            text = (CharSequence)obj;
        }
        appendable.append(text);
    }

    /**
     * The lower bound is tested first and the bounds are never checked against each other, so with
     * minimumValue above maximumValue clamp(5, 8, 3) gives 8 but clamp(9, 8, 3) gives 3. In the
     * normal case clamp(15, 0, 10) gives 10 and clamp(-2, 0, 10) gives 0.
     */
    public static int clamp(int value, int minimumValue, int maximumValue)
    {
        if(value < minimumValue)
            return minimumValue;
        return value <= maximumValue ? value : maximumValue;
    }

    /**
     * Returns silently when 0 <= startIndex <= endIndex <= size and otherwise throws
     * IndexOutOfBoundsException. It picks the message by testing the start index first, then the
     * end index, then their order.
     */
    public static void checkFromToIndex(int startIndex, int endIndex, int size)
    {
        if(startIndex < 0 || endIndex < startIndex || endIndex > size)
        {
            String s;
            // Example: start 2, end 1, size 5 fails only the order test, so both bound checks pass
            // and the third message names end 1 and start 2. With start 0, end 0 and size -1,
            // start exceeds size, and badIndexMessage throws IllegalArgumentException for the
            // negative size instead.
            if(startIndex < 0 || startIndex > size)
                s = badIndexMessage(startIndex, size, "start index");
            else
            if(endIndex < 0 || endIndex > size)
            {
                s = badIndexMessage(endIndex, size, "end index");
            } else
            {
                s = String.format("end index (%s) must not be less than start index (%s)", Integer.valueOf(endIndex), Integer.valueOf(startIndex));
            }
            throw new IndexOutOfBoundsException(s);
        } else
        {
            return;
        }
    }

    /**
     * obj must not be null since getClass is called on it; an anonymous class gives an empty name.
     */
    public static final String simpleClassName(Object obj)
    {
        return obj.getClass().getSimpleName();
    }

    /**
     * Hex of the identity hash, ignoring any hashCode override. The digits are not zero-padded, so
     * the length varies; for instance 255 gives "ff".
     */
    public static final String identityHashHex(Object obj)
    {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Stores the owner on the view under the view_tree_view_model_store_owner tag key, replacing
     * any earlier value there; passing null stores null under that key.
     */
    public static void setViewModelStoreOwner(View view, ViewModelStoreOwner viewModelStoreOwner)
    {
        view.setTag(uk.org.dradafen.cast.castLocal.ptc.R.id.view_tree_view_model_store_owner, viewModelStoreOwner);
    }

    /**
     * Writes a fixed-size field: the id ORed with 0x40000, which is 4 << 16, matching the single
     * 4-byte int that follows, with true as 1 and false as 0. The id must fit in the low 16 bits,
     * otherwise its upper bits merge with that tag.
     */
    public static void writeBoolean(Parcel parcel, int i, boolean z)
    {
        parcel.writeInt(i | 0x40000);
        parcel.writeInt(z ? 1 : 0);
    }

    /**
     * A null bundle writes nothing at all, not even the field id, so the field is simply absent;
     * every writer here that returns early on null behaves the same way.
     */
    public static void writeBundle(Parcel parcel, int i, Bundle bundle)
    {
        if(bundle == null)
            return;
        int j = beginObjectHeader(parcel, i);
        parcel.writeBundle(bundle);
        finishObjectHeader(parcel, j);
    }

    /**
     * Uses 0x80000, which is 8 << 16, because a double takes eight bytes; writeLong does the same
     * for longs.
     */
    public static void writeDouble(Parcel parcel, int i, double d)
    {
        parcel.writeInt(i | 0x80000);
        parcel.writeDouble(d);
    }

    /**
     * A float takes four bytes, so it shares the 0x40000 tag used for int and boolean.
     */
    public static void writeFloat(Parcel parcel, int i, float f)
    {
        parcel.writeInt(i | 0x40000);
        parcel.writeFloat(f);
    }

    public static void writeInt(Parcel parcel, int i, int j)
    {
        parcel.writeInt(i | 0x40000);
        parcel.writeInt(j);
    }

    /**
     * The binder is written as a strong binder between the header and its back-filled length.
     */
    public static void writeBinder(Parcel parcel, int i, IBinder binder)
    {
        if(binder == null)
            return;
        int j = beginObjectHeader(parcel, i);
        parcel.writeStrongBinder(binder);
        finishObjectHeader(parcel, j);
    }

    public static void writeIntArray(Parcel parcel, int i, int values[])
    {
        if(values == null)
            return;
        int j = beginObjectHeader(parcel, i);
        parcel.writeIntArray(values);
        finishObjectHeader(parcel, j);
    }

    public static void writeLong(Parcel parcel, int i, long l)
    {
        parcel.writeInt(i | 0x80000);
        parcel.writeLong(l);
    }

    public static void writeLongArray(Parcel parcel, int i, long values[])
    {
        if(values == null)
            return;
        int j = beginObjectHeader(parcel, i);
        parcel.writeLongArray(values);
        finishObjectHeader(parcel, j);
    }

    /**
     * The flags value j is handed to the parcelable's own writeToParcel. i is reused to hold the
     * data position from beginObjectHeader, which finishObjectHeader needs afterwards.
     */
    public static void writeParcelable(Parcel parcel, int i, Parcelable parcelable, int j)
    {
        if(parcelable == null)
            return;
        i = beginObjectHeader(parcel, i);
        parcelable.writeToParcel(parcel, j);
        finishObjectHeader(parcel, i);
    }

    /**
     * The field's payload is the element count, then for each element either 0 for null or the
     * output of writeNestedParcelable: the element's byte length followed by its bytes. For a
     * two-element array holding null and an object that writes 12 bytes, the payload is 2, 0, 12,
     * then those 12 bytes.
     */
    public static void writeParcelableArray(Parcel parcel, int i, Parcelable parcelables[], int j)
    {
        if(parcelables == null)
            return;
        int k = beginObjectHeader(parcel, i);
        // i is reused for the array length because the field id is no longer needed once the
        // header is written.
        i = parcelables.length;
        parcel.writeInt(i);
        for(int l = 0; l < i; l++)
        {
            Parcelable parcelable = parcelables[l];
            if(parcelable == null)
                parcel.writeInt(0);
            else
                writeNestedParcelable(parcel, parcelable, j);
        }

        finishObjectHeader(parcel, k);
    }

    /**
     * Same layout as writeParcelableArray, but every element is written with flags 0. Each element
     * is cast to Parcelable, so a list holding another type throws ClassCastException partway
     * through, after the header and some elements are already written.
     */
    public static void writeParcelableList(Parcel parcel, int i, List list)
    {
        if(list == null)
            return;
        i = beginObjectHeader(parcel, i);
        int j = list.size();
        parcel.writeInt(j);
        for(int k = 0; k < j; k++)
        {
            Parcelable parcelable = (Parcelable)list.get(k);
            if(parcelable == null)
                parcel.writeInt(0);
            else
                writeNestedParcelable(parcel, parcelable, 0);
        }

        finishObjectHeader(parcel, i);
    }

    /**
     * Only null omits the field; an empty string still writes a header and its payload.
     */
    public static void writeString(Parcel parcel, int i, String s)
    {
        if(s == null)
            return;
        int j = beginObjectHeader(parcel, i);
        parcel.writeString(s);
        finishObjectHeader(parcel, j);
    }

    /**
     * The field's length covers everything Parcel.writeStringList writes for the list.
     */
    public static void writeStringList(Parcel parcel, int i, List list)
    {
        if(list == null)
            return;
        int j = beginObjectHeader(parcel, i);
        parcel.writeStringList(list);
        finishObjectHeader(parcel, j);
    }

    // Murmur3-style mixing of a hash code
    public static int smear(int i)
    {
        // Multiplying as long and narrowing to int keeps the same low 32 bits an int multiply
        // would give, so this matches plain 32-bit wraparound arithmetic. The rotate by 15 moves
        // high bits of the first product down before the second multiply.
        return (int) (Integer.rotateLeft((int) (i * -862048943L), 15) * 461845907L);
    }

    // Writes the field id with a length placeholder and returns the position of the field data
    public static int beginObjectHeader(Parcel parcel, int i)
    {
        // ORing with 0xffff0000 fills the upper 16 bits, so the id must fit in the low 16 or its
        // high bits are lost in that mask. The zero stays until overwritten, so every call must be
        // matched by one finishObjectHeader on the returned position.
        parcel.writeInt(i | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Builds, but does not throw, the message for an index outside 0..size. A negative index is
     * reported first even when size is also negative, while a non-negative index with a negative
     * size throws IllegalArgumentException here. For example, (7, 5, "end index") gives "end index
     * (7) must not be greater than size (5)".
     */
    public static String badIndexMessage(int i, int j, String description)
    {
        String s;
        if(i < 0)
            s = String.format("%s (%s) must not be negative", description, Integer.valueOf(i));
        else
        if(j < 0)
        {
            description = (new StringBuilder()).append("negative size: ").append(j).toString();
            throw new IllegalArgumentException(description);
        } else
        {
            s = String.format("%s (%s) must not be greater than size (%s)", description, Integer.valueOf(i), Integer.valueOf(j));
        }
        return s;
    }

    /**
     * Returns i unchanged when 0 <= i < j, so it can be used inline. checkIndex(5, 5) fails
     * because the upper bound is exclusive and reports "index (5) must be less than size (5)"; a
     * negative index is reported as such even if j is negative too.
     */
    public static int checkIndex(int i, int j)
    {
        if(i >= 0 && i < j)
            return i;
        String s;
        if(i >= 0)
        {
            if(j < 0)
            {
                s = (new StringBuilder()).append("negative size: ").append(j).toString();
                throw new IllegalArgumentException(s);
            }
            s = String.format("%s (%s) must be less than size (%s)", "index", Integer.valueOf(i), Integer.valueOf(j));
        } else
        {
            s = String.format("%s (%s) must not be negative", "index", Integer.valueOf(i));
        }
        throw new IndexOutOfBoundsException(s);
    }

    // Fills in the length placeholder written by beginObjectHeader
    public static void finishObjectHeader(Parcel parcel, int i)
    {
        // The slot lies four bytes before the payload start i. The method saves the end position,
        // seeks back to write the payload length, then seeks forward again; without the final seek
        // the next field would overwrite the payload. Example: a payload from 100 to 120 writes 20
        // at position 96.
        int j = parcel.dataPosition();
        parcel.setDataPosition(i - 4);
        parcel.writeInt(j - i);
        parcel.setDataPosition(j);
    }

    /**
     * Writes the element as its byte length followed by its data. The 1 only reserves four bytes;
     * after writeToParcel the method seeks back and overwrites it with the length measured from
     * just after the slot. Example: starting at 200, the slot takes 200 to 204 and the object ends
     * at 216, so 12 is written at 200 and the position returns to 216.
     */
    public static void writeNestedParcelable(Parcel parcel, Parcelable obj, int i)
    {
        int j = parcel.dataPosition();
        parcel.writeInt(1);
        int k = parcel.dataPosition();
        obj.writeToParcel(parcel, i);
        // i is reused for the end position; the flags it held were already passed to
        // writeToParcel.
        i = parcel.dataPosition();
        parcel.setDataPosition(j);
        parcel.writeInt(i - k);
        parcel.setDataPosition(i);
    }

    // Checks whether the first length bytes form well-formed UTF-8
    public boolean isUtf8(byte bytes[], int length)
    {
        // flag is never changed, so each return yields true only when state is 0 and false
        // otherwise. Bytes are read as signed Java bytes, so every non-ASCII byte is negative.
        boolean flag = false;
        int index;
        // Skips the leading run of ASCII bytes. If the whole range is ASCII, including length 0,
        // the loop below never runs and the method returns true.
        for(index = 0; index < length && bytes[index] >= 0; index++) {}
        int state;
        if(index < length)
        {
            while(index < length)
            {
                int next = index + 1;
                // A non-negative state is ASCII: it skips the whole check block and index simply
                // advances to next.
                state = bytes[index];
check:
                {
                    if(state < 0)
                    {
                        // -32 is 0xE0 as a signed byte, so this branch takes leads of three- and
                        // four-byte sequences. Smaller negatives are two-byte leads or stray
                        // continuation bytes, handled in the else.
                        if(state >= -32)
                        {
                            // -16 is 0xF0: below it the lead starts a three-byte sequence, and
                            // from it a four-byte one.
                            if(state < -16)
                            {
                                // When fewer than two bytes follow the lead, the incomplete tail
                                // goes to Utf8Checks.checkTail and is accepted only if that
                                // returns 0.
                                if(next >= length - 1)
                                {
                                    state = Utf8Checks.checkTail(bytes, next, length);
                                    return state == 0 ? true : flag;
                                }
                                int pos = next + 1;
                                byte second = bytes[next];
                                // The second byte must be a continuation byte, at most -65 (0xBF).
                                // After lead -32 (0xE0) it must also be at least -96 (0xA0) to
                                // rule out overlong forms, and after lead -19 (0xED) it must be
                                // below -96 to rule out surrogate code points.
                                if(second <= -65 && (state != -32 || second >= -96) && (state != -19 || second < -96))
                                {
                                    // On success index moves past all three bytes and the loop
                                    // continues; any failed test drops through to the rejection at
                                    // the end of the block.
                                    index = pos + 1;
                                    if(bytes[pos] <= -65)
                                        continue;
                                }
                            } else
                            {
                                // Four-byte lead: with fewer than three following bytes the tail
                                // goes to Utf8Checks.checkTail, as above.
                                if(next >= length - 2)
                                {
                                    state = Utf8Checks.checkTail(bytes, next, length);
                                    return state == 0 ? true : flag;
                                }
                                int pos = next + 1;
                                int second = bytes[next];
                                if(second <= -65)
                                {
                                    // Adding 112 and shifting the lead's low four bits into the
                                    // top of the int packs both bytes into one range test. The sum
                                    // shifted right by 30 is 0 only for leads 0xF0 to 0xF4 with an
                                    // allowed second byte. Example: lead -16 with second -128
                                    // gives -16, which shifts to -1 and is rejected, while second
                                    // -112 gives 0 and passes.
                                    second += 112;
                                    if(second + (state << 28) >> 30 == 0)
                                    {
                                        int thirdPos = pos + 1;
                                        if(bytes[pos] <= -65)
                                        {
                                            next = thirdPos + 1;
                                            // When the third and fourth bytes are also
                                            // continuation bytes, the break leaves the block with
                                            // next already past all four, and index takes that
                                            // value below.
                                            if(bytes[thirdPos] <= -65)
                                                break check;
                                        }
                                    }
                                }
                            }
                        } else
                        {
                            // Two-byte lead with nothing after it: state is negative here, so this
                            // returns false.
                            if(next >= length)
                                return state == 0 ? true : flag;
                            // -62 is 0xC2. Leads 0xC0 and 0xC1 only give overlong forms, and -65
                            // and below are continuation bytes with no lead, so all of these are
                            // rejected.
                            if(state >= -62)
                            {
                                index = next + 1;
                                if(bytes[next] <= -65)
                                    continue;
                            }
                        }
                        // Every failed test in the block ends here with false.
                        state = -1;
                        return state == 0 ? true : flag;
                    }
                }
                index = next;
            }
        }
        // Reached once every byte up to length has passed, including the all-ASCII case.
        state = 0;
        return state == 0 ? true : flag;
    }

    /**
     * Reads column 0 of each remaining row with getBlob, keeping the chunks and their total
     * length, then copies them in row order into one array of exactly that size. A cursor with no
     * remaining rows gives an empty array; rows of 3 and 5 bytes give an 8-byte array with the
     * second row starting at offset 3.
     */
    @Override
    public Object apply(Object object)
    {
        Cursor cursor = (Cursor)object;
        List list = new ArrayList();
        int i = 0;
        // moveToNext advances from wherever the cursor already is, so rows before its current
        // position are not read, and the cursor is left past the last row.
        while(cursor.moveToNext())
        {
            byte blob[] = cursor.getBlob(0);
            list.add(blob);
            i += blob.length;
        }

        // The first pass sizes the result so the copy needs no resizing; j tracks where the next
        // chunk starts.
        byte result[] = new byte[i];
        int j = 0;
        for(i = 0; i < list.size(); i++)
        {
            byte chunk[] = (byte[])list.get(i);
            System.arraycopy(chunk, 0, result, j, chunk.length);
            j += chunk.length;
        }

        return result;
    }

    public void setEnabled(boolean enabled)
    {
    }

    public void setActive(boolean active)
    {
    }

    /**
     * Each field holds a separate instance of this class. With no instance state, their apply
     * methods all behave the same, joining cursor blobs as above.
     */
    public static final LibraryHelpers rowBlobMapper = new LibraryHelpers();
    public static final LibraryHelpers resultCallback = new LibraryHelpers();
    public static final LibraryHelpers valueCallback = new LibraryHelpers();
    public static final LibraryHelpers connectionCallback = new LibraryHelpers();
    public static final LibraryHelpers sessionCallback = new LibraryHelpers();
    public static final LibraryHelpers listenerCallback = new LibraryHelpers();
    public static final LibraryHelpers stateCallback = new LibraryHelpers();
    public static final LibraryHelpers requestCallback = new LibraryHelpers();
    public static final LibraryHelpers errorCallback = new LibraryHelpers();
    public static final LibraryHelpers pendingCallback = new LibraryHelpers();
    public static final LibraryHelpers completeCallback = new LibraryHelpers();
    public static final LibraryHelpers decorator = new LibraryHelpers();
    public static final LibraryHelpers formatter = new LibraryHelpers();
    public static final LibraryHelpers handler = new LibraryHelpers();

}
