/*
 * Maps objects and status values from the tool's tables and trees to SWT icons. Each method builds
 * a resource path and passes it to UIResources.getImage. A path is either one file name or two
 * names joined by a semicolon, the second ending in _dark. getObjectImage is the general entry
 * point: it tests the argument's type in a fixed order and hands sObjects, metadata nodes, run
 * statuses, connections, query rows and prosets to the matching helpers. The path builders for
 * fields, parents, children and sObjects are public, so a caller can get the path string without
 * loading an image. The class keeps no state apart from a logger, which records failures from the
 * sObject icon lookup.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.deployments.model.DeploymentBase;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.editor.queryeditor.model.QueryRecord;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.model.ChildRelationship;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.realfire.internal.view.hierarchy.HierarchyNode;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.model.CustomLabel;
import com.raldefen.realfire.ui.model.ObjectChildren;
import com.raldefen.realfire.ui.model.ObjectFieldGroups;
import com.raldefen.realfire.ui.model.ObjectFields;
import com.raldefen.realfire.ui.model.ObjectParents;
import com.raldefen.realfire.ui.model.StaticResource;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.progress.PendingUpdateAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains easier method to get correct Image to display in the Table/Tree for
 * the corresponding objects. This supports sObjects, fields, parents, childs,
 * CustomLabels etc
 */

public class ImageProvider {

  /**
   * Only getSobjectIconPath writes to this logger, when its lookup throws.
   */
  private static final Logger logger =
      LoggerFactory.getLogger("com.raldefen.realfire.internal.utils.ImageProvider");

  /**
   * Custom fields get the function icon; every other field, name and id fields included, gets the
   * plain field icon. A null field throws NullPointerException.
   */
  public static Image getFieldImage(SobjectField field) {
    // The image is built from the path getFieldIconPath returns, so the icon and the path string
    // always agree for the same field.
    return UIResources.getImage(getFieldIconPath(field));
  }

  /**
   * Checks run in order, so custom comes first. For example, a custom field whose isNameField is
   * true still returns codeAssistantFunction.png.
   */
  public static String getFieldIconPath(SobjectField field) {
    if (field.isCustom())
      return "icons2/codeAssistantFunction.png";
    if (field.isNameField())
      return "icons2/codeAssistantField.png";

    if (field.getName().equalsIgnoreCase("id"))
      return "icons2/codeAssistantField.png";
    return "icons2/codeAssistantField.png";
  }

  public static Image getParentFieldImage(ParentField field) {
    return UIResources.getImage(getParentFieldIconPath(field));
  }

  public static String getParentFieldIconPath(ParentField field) {
    // The null check keeps endsWith from being called on a missing relationship name. With or
    // without a __r suffix, the returned string is the same semicolon-joined pair.
    if (field.getRelationshipName() != null && field.getRelationshipName().endsWith("__r"))
      return "icons2/supertypes.png;icons2/supertypes_dark.png";
    return "icons2/supertypes.png;icons2/supertypes_dark.png";
  }

  public static Image getChildFieldImage(ChildField field) {
    return UIResources.getImage(getChildFieldIconPath(field));
  }

  /**
   * Same shape as getParentFieldIconPath, using the subtypes pair instead of the supertypes pair.
   */
  public static String getChildFieldIconPath(ChildField field) {
    if (field.getRelationshipName() != null && field.getRelationshipName().endsWith("__r"))
      return "icons2/subtypes.png;icons2/subtypes_dark.png";
    return "icons2/subtypes.png;icons2/subtypes_dark.png";
  }

  /**
   * Called for any element a view shows. A null result means that element gets no image.
   */
  public static Image getObjectImage(Object o) {
    // Null and any type not listed below both yield null.
    if (o == null) {
      return null;
    }
    // The first matching instanceof wins, so a type that extends one tested earlier gets the
    // earlier image. ExplorerBase objects supply their own image.
    if (o instanceof ExplorerBase) {
      ExplorerBase eb = (ExplorerBase) o;
      // ExplorerBase nodes return whatever their own getImage gives, and that may itself be null.
      return eb.getImage();
    } else if (o instanceof SobjectBase) {
      // sObjects go through getSobjectIconPath, so favorites and custom objects get distinct icons
      // here as well.
      return getSobjectImage((SobjectBase) o);
    } else if (o instanceof FieldGroup) {
      return UIResources.getImage("field_group.png");
    } else if (o instanceof ExplorerMetadata) {
      return UIResources.getImage("activity_category.gif");
    } else if (o instanceof MetadataResource) {
      return UIResources.getImage("metadata_file.png");
    } else if (o instanceof ExplorerMetadataBase) {
      // An object that is also ExplorerMetadata or a MetadataResource matched an earlier branch,
      // so it never reaches this helper.
      return getExplorerMetadataImage((ExplorerMetadataBase) o);
    } else if (o instanceof Dataload) {
      return UIResources.getImage("icons2/compDBLoadChanges.png;icons2/compDBLoadChanges_dark.png");
    } else if (o instanceof ObjectType) {
      return UIResources.getImage("icons2/object_scala.png");
    } else if (o instanceof ExplorerFavorites) {
      return UIResources.getImage("addtoworkset.gif");
    } else if (o instanceof TestDataProfile) {
      return UIResources.getImage("brkp_grp.gif");
    } else if (o instanceof DataloadRun) {
      // Run items share the run status icons, so a null status gives no image.
      return getRunStatusImage(((DataloadRun) o).getStatus());
    } else if (o instanceof DataloadStep) {
      // A step uses its own getRun_status value and goes through the same status mapping as a
      // whole run.
      return getRunStatusImage(((DataloadStep) o).getRun_status());
    } else if (o instanceof DmlJob) {
      return getRunStatusImage(((DmlJob) o).getStatus());
    } else if (o instanceof StaticResource) {
      return UIResources.getImage("ApplClientJar.gif");
    } else if (o instanceof ObjectFields) {
      return UIResources.getImage("icons2/codeAssistantField.png");
    } else if (o instanceof ObjectFieldGroups) {
      return UIResources.getImage("field_group.png");
    } else if (o instanceof ObjectParents || o instanceof ParentField) {
      return UIResources.getImage("icons2/supertypes.png;icons2/supertypes_dark.png");
    } else if (o instanceof ObjectChildren || o instanceof ChildField) {
      // ChildField matches here in the same way, with the same subtypes pair that
      // getChildFieldIconPath returns.
      return UIResources.getImage("icons2/subtypes.png;icons2/subtypes_dark.png");
    } else if (o instanceof SobjectField) {
      return getFieldImage((SobjectField) o);
    } else if (o instanceof SalesforceConnection) {
      // The icon reflects the connection's live flags at the moment of the call, so redrawing the
      // element picks up a change in state.
      return getConnectionImage((SalesforceConnection) o);
    } else if (o instanceof CustomLabel) {
      return UIResources.getImage("showcat_co.png");

    } else if (o instanceof PendingUpdateAdapter) {
      // PendingUpdateAdapter is the placeholder that Eclipse deferred tree loading shows while
      // children are fetched, so it gets the refresh icon.
      return UIResources.getImage("refresh_remote.gif");
    } else if (o instanceof ChildRelationship) {
      return UIResources.getImage("icons2/subtypes.png;icons2/subtypes_dark.png");
    } else if (o instanceof ParentField) {
      return UIResources.getImage("icons2/supertypes.png;icons2/supertypes_dark.png");
    } else if ((o instanceof RecordTypeInfo)) {
      return UIResources.getImage("icons2/stream_debugger.png");
    } else if (o instanceof HierarchyNode) {
      return UIResources.getImage("record_hierarchy.png");
    } else if (o instanceof DebugLog) {
      // isLocal picks between two different log icons.
      return UIResources.getImage(((DebugLog) o).isLocal() ? "debug_log_local.png" : "debug_log.png");
    } else if (o instanceof QueryRecord) {
      return getQueryRecordImage((QueryRecord) o);
    } else if (o instanceof RecentFileItem) {
      // Recent folders get the open-menu pair and recent files get the annotate pair.
      return ((RecentFileItem) o).isFolder()
          ? UIResources.getImage("icons2/menu-open.png;icons2/menu-open_dark.png")
          : UIResources.getImage("icons2/annotate.png;icons2/annotate_dark.png");
    } else if (o instanceof Proset) {
      return getProsetImage((Proset) o);
    } else if (o instanceof UserRecord) {
      return UIResources.getImage("user.png");
    }
    return null;
  }

  /**
   * Checks run top to bottom. Cancelled is tested before isSkipped and isErrored, and those come
   * before the exact created, processing and completed values. A status none of these match yields
   * null.
   */
  public static Image getRunStatusImage(RunStatus status) {
    // A missing status gives no image rather than a default icon.
    if (status == null) {
      return null;
    }

    if (status == RunStatus.cancelled) {
      return UIResources.getImage("icons2/zoomOut.png;icons2/zoomOut_dark.png");
    } else if (status.isSkipped()) {
      return UIResources.getImage("status_skipped2.png");
    } else if (status == RunStatus.created) {
      return UIResources.getImage("icons2/balloonInformation.png;icons2/balloonInformation_dark.png");
    } else if (status.isErrored()) {
      return UIResources.getImage("icons2/notificationError.png");
    } else if (status == RunStatus.processing) {
      return UIResources.getImage("status_processing2.png");
    } else if (status == RunStatus.completed) {
      return UIResources.getImage("icons2/idle.png");
    } else if (status == RunStatus.completed_with_errors) {
      return UIResources.getImage("icons2/balloonWarning.png;icons2/balloonWarning_dark.png");
    }
    return null;
  }

  /**
   * Uses the same icons as getRunStatusImage for matching states: canceled shows zoomOut, both
   * error and aborted show the error icon, and analyzing shows the processing icon. A null status,
   * or any status not listed, gives null.
   */
  public static Image getFdaStatusImage(FdaStatus status) {
    if (status == null) {
      return null;
    }

    if (status == FdaStatus.canceled) {
      return UIResources.getImage("icons2/zoomOut.png;icons2/zoomOut_dark.png");
    } else if (status == FdaStatus.error || status == FdaStatus.aborted) {
      return UIResources.getImage("icons2/notificationError.png");
    } else if (status == FdaStatus.analyzing) {
      return UIResources.getImage("status_processing2.png");
    } else if (status == FdaStatus.completed) {
      return UIResources.getImage("icons2/idle.png");
    } else if (status == FdaStatus.completed_with_errors) {
      return UIResources.getImage("icons2/balloonWarning.png;icons2/balloonWarning_dark.png");
    }
    return null;
  }

  private static Image getQueryRecordImage(QueryRecord row) {
    // Switching on a null state throws NullPointerException. States not listed get no image.
    switch (row.getState()) {
      case CREATED:
        return UIResources.getImage("record_created.png");
      case UPDATED:
        return UIResources.getImage("record_updated.png");
      case LOCKED:
        return UIResources.getImage("icons2/readonly.png;icons2/readonly_dark.png");
      case UNLOCKED:
        return UIResources.getImage("record_unlocked.png");
      default:
        return null;
    }
  }

  /**
   * A null connection throws NullPointerException on the first flag check.
   */
  public static Image getConnectionImage(SalesforceConnection connection) {
    // Connected is tested first, so a connection reporting both flags shows as connected. Anything
    // else gets the plain database icon.
    if (connection.isConnected()) {
      return UIResources.getImage("icons2/toolWindowDatabaseGreen.png;icons2/toolWindowDatabaseGreen_dark.png");
    } else if (connection.isConnecting()) {
      return UIResources.getImage("database_go.png");
    }
    return UIResources.getImage("icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png");
  }

  /**
   * Gets appropriate image path for a SObject
   */
  public static String getSobjectIconPath(SobjectBase o) {
    // Favorite status overrides the object kind. Any exception is logged and falls back to the
    // standard object icon, including the NullPointerException a null o raises, so a path is
    // always returned.
    String p = null;
    try {
      // Objects without a connection skip the favorites lookup and go on to the custom and
      // standard checks. Favorites are looked up by connection id and object name, so an object
      // can be a favorite under one connection and not under another.
      if (o.getConnection() != null
          && FavoritesManager.INSTANCE.isFavorite(o.getConnection().getId(), o.getName()))
        p = "icons2/functionRun.png";
      else if (o.isCustomDefinedObject())
        p = "icons2/class.png";
      else if (o.isStandardDataObject())
        p = "icons2/object_scala.png";
      else p = "icons2/method.png";
    } catch (Exception e) {
      // String concatenation calls o's toString, or prints null when o is null, so logging itself
      // cannot throw here.
      logger.error("Exception while loading image for " + o, e);
      p = "icons2/object_scala.png";
    }
    return p;
  }

  /**
   * Gets appropriate image for a SObject
   */
  public static Image getSobjectImage(SobjectBase o) {
    // Never passes a null path, because getSobjectIconPath falls back to the standard icon when
    // its lookup fails.
    return UIResources.getImage(getSobjectIconPath(o));
  }

  /**
   * A null entry throws NullPointerException at the first isApex call.
   */
  public static Image getEditorFileImage(EditorFileEntry e) {
    // Apex is tested before SFSQL and SQL. A file matching none of them gets null.
    if (e.isApex())
      return loadImage("script.png");
    if (e.isSfsql())
      return loadImage("soql_script.png");
    if (e.isSql())
      return loadImage("sql.png");
    return null;
  }

  /**
   * Forwards the name to UIResources.getImage unchanged. The editor and diff icon methods load
   * their images through it.
   */
  private static Image loadImage(String name) {
    return UIResources.getImage(name);
  }

  /**
   * The argument is never read, so every user, null included, gets user.png.
   */
  public static Image getUserImage(UserRecord usr) {
    return UIResources.getImage("user.png");
  }

  /**
   * getObjectImage calls this for ExplorerMetadataBase nodes. A null o fails the instanceof test
   * and gets the XML icon.
   */
  public static Image getExplorerMetadataImage(ExplorerMetadataBase o) {
    // Containers get the module icon, and every other metadata node gets the XML icon.
    if (o instanceof ExplorerMetadataContainer) {
      return UIResources.getImage("icons2/Module.png");
    }
    return UIResources.getImage("icons2/xml.png");
  }

  /**
   * The deployment argument is never read, so every deployment gets the same icon.
   */
  public static Image getDeploymentImage(DeploymentBase o) {
    return UIResources.getImage("icons2/GroupByModuleGroup.png;icons2/GroupByModuleGroup_dark.png");
  }

  public static Image getDeploymentStatusImage(DeploymentStatus status) {
    if (status == null) {
      return null;
    }

    // created, pending and in_progress share the processing icon, and canceling shows as canceled.
    switch (status) {
      case created:
        return UIResources.getImage("status_processing2.png");
      case pending:
        return UIResources.getImage("status_processing2.png");
      case in_progress:
        return UIResources.getImage("status_processing2.png");
      case error:
        return UIResources.getImage("icons2/notificationError.png");
      case canceling:
      case canceled:
        return UIResources.getImage("icons2/zoomOut.png;icons2/zoomOut_dark.png");
      case completed:
        return UIResources.getImage("icons2/idle.png");
      case completed_with_errors:
        return UIResources.getImage("icons2/balloonWarning.png;icons2/balloonWarning_dark.png");
      // Any status not listed in the switch gives null, the same as a null status.
      default:
        return null;
    }
  }

  /**
   * A null proset throws NullPointerException when getType is called.
   */
  public static Image getProsetImage(Proset o) {
    // Profiles get the parameter icon, and all other proset types get the property icon.
    if (o.getType() == ProsetType.profile) {
      return o.isCustom() ? UIResources.getImage("icons2/parameter.png")
          : UIResources.getImage("icons2/parameter.png");
    }
    return o.isCustom() ? UIResources.getImage("icons2/property.png")
        : UIResources.getImage("icons2/property.png");
  }

  public static Image getMetadataResourceImage(MetadataResource mr) {
    // A null resource falls through to the generic XML icon rather than null. Folders are tested
    // before child types.
    if (mr != null) {
      if (mr.isFolder()) {
        return UIResources.getImage("icons2/Module.png");
      }
      // Non-folder resources need a non-null getType, or this call throws NullPointerException.
      if (mr.getType().isChild()) {
        return UIResources.getImage("icons2/getterInXml.png;icons2/getterInXml_dark.png");
      }
    }

    return UIResources.getImage("icons2/xml.png");
  }

  public static Image getDiffStatusImage(DiffStatus status) {
    if (status == null) {
      return null;
    }
    // Any status without a case here yields null.
    switch (status) {
      case calcuating:
        return loadImage("icons2/buildLoadChanges.png");
      case added:
        return loadImage("icons2/db_set_breakpoint_green.png;icons2/db_set_breakpoint_green_dark.png");
      case modified:
        return loadImage("icons2/db_no_suspend_breakpoint.png;icons2/db_no_suspend_breakpoint_dark.png");
      case deleted:
        return loadImage("icons2/db_set_breakpoint.png;icons2/db_set_breakpoint_dark.png");
      case same:
        return loadImage("icons2/db_muted_breakpoint.png;icons2/db_muted_breakpoint_dark.png");
      case not_calculated:
        return loadImage("diff-unknown.png");
    }
    // Reached by any status without a case above. The switch has no default label, so control
    // falls out of it to here.
    return null;
  }
}
