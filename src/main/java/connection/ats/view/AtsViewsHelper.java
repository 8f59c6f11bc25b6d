/*
 * Static helpers for the access-key storage views. They decide whether a storage type has a view,
 * build the storage-type combo, and align column widths across panels so labels and fields line
 * up. They also build the right edit view for a storage type and turn cloud and region codes into
 * localized text. createStorageViews builds one view per supported type, each with its own fresh
 * spec model in create mode, and keys them by type. Region and cloud lookups fall back to the raw
 * identifier when no localized text exists.
 */
package connection.ats.view;

import solrafen.frameworks.ui.view.ViewUtils;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.AccessKey;
import com.valrinex.ats.api.model.v1.ak.IbmSwiftStorageSpec;
import com.valrinex.ats.api.model.v1.ak.StorageType;

import connection.ats.AtsModelHelper;
import connection.ats.model.AccessKeyFace;
import connection.ats.model.AccessKeyPm;
import connection.ats.model.EditMode;
import connection.ats.model.StorageSpecPm;
import connection.ats.model.TransferServers;
import connection.ats.view.storage.AwsS3StorageView;
import connection.ats.view.storage.AzureFilesStorageView;
import connection.ats.view.storage.AzureSasStorageView;
import connection.ats.view.storage.AzureStorageView;
import connection.ats.view.storage.GoogleGcsStorageView;
import connection.ats.view.storage.IBMS3StorageView;
import connection.ats.view.storage.IbmSwiftStorageView;
import connection.ats.view.storage.SoftlayerSwiftStorageView;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComboBox;

import view.ViewComponentsFactory;

public class AtsViewsHelper
{
	/**
	 * This holds the same array reference as AtsModelHelper.SUPPORTED_STORAGES, so any change to
	 * its elements is seen by both.
	 */
	public static StorageType[] VIEW_SUPPORTED_STORAGES = AtsModelHelper.SUPPORTED_STORAGES;

	public static boolean isViewSupportedStorage(StorageType pType)
	{
		// A linear scan with identity comparison; a type missing from the array gives false.
		for (StorageType s : VIEW_SUPPORTED_STORAGES)
		{
			if (s == pType)
			{
				return true;
			}
		}
		return false;
	}

	public static JComboBox<StorageType> createStorageTypeCombo(StorageType[] pStorageTypes)
	{
		JComboBox<StorageType> result = new JComboBox<StorageType>(pStorageTypes);
		result.setRenderer(new ViewComponentsFactory.EnumRenderer<StorageType>(AtsViewsHelper.class));
		return result;
	}

	/**
	 * Components from pMine come first and null entries there are skipped; pComp is appended as
	 * given. Once the preferred widths are equalized, each minimum width is raised to that shared
	 * preferred width and its minimum height is kept, so the layout cannot narrow one column entry
	 * below the others.
	 */
	public static void equalizeColumnWidth(Component[] pComp, Component ... pMine)
	{
		ArrayList<Component> column = new ArrayList<>();
		if (pMine != null)
		{
			for (Component c : pMine)
			{
				if (c != null)
				{
					column.add(c);
				}
			}
		}
		if (pComp != null)
		{
			column.addAll(Arrays.asList(pComp));
		}
		ViewUtils.equalizePreferredWidth(column);
		for (Component c : column)
		{
			c.setMinimumSize(new Dimension(c.getPreferredSize().width, c.getMinimumSize().height));
		}
	}

	static StorageType getStorageType(AccessKeyFace pAccessKey)
	{
		// A null face yields a null type rather than an exception.
		if (pAccessKey == null)
		{
			return null;
		}
		AccessKey ak = pAccessKey.getAccessKey();
		// an AWS S3 key whose server has an S3 authentication endpoint is treated as IBM S3
		if (ak.getStorage().getType() == StorageType.AWS_S3 && pAccessKey.getTransferServerInfo().getS3AuthenticationEndpoint() != null)
		{
			return StorageType.IBM_S3;
		}
		return ak.getStorage().getType();
	}

	static EditStorageSpecView createStorageView(StorageType pStorageType, EditMode pEditMode, TransferServers pServers,
	                                             String pColConst, StorageSpecPm pStorageSpecPm)
	{
		EditStorageSpecView result = null;
		// A null storage type throws NullPointerException here, because a switch on an enum
		// dereferences it.
		switch (pStorageType)
		{
			case AWS_S3:
				result = new AwsS3StorageView(pEditMode, pColConst, pStorageSpecPm);
				break;
			case SOFTLAYER_SWIFT:
				result = new SoftlayerSwiftStorageView(pEditMode, pColConst, pStorageSpecPm);
				break;
			case IBM_S3:
				result = new IBMS3StorageView(pEditMode, pColConst, pStorageSpecPm);
				break;
			case AZURE:
				result = new AzureStorageView(pEditMode, pColConst, pStorageSpecPm);
				break;
			case AZURE_SAS:
				result = new AzureSasStorageView(pEditMode, pColConst, pStorageSpecPm);
				break;
			case GOOGLE_GCS:
				result = new GoogleGcsStorageView(pEditMode, pColConst, pStorageSpecPm);
				break;
			case IBM_SWIFT:
				// IBM Swift keys whose credentials are the SimpleAuth variant get the Softlayer
				// Swift view; keys with any other credential kind get the IBM Swift view.
				if (pStorageSpecPm.getCredentialsPm().getBean() instanceof IbmSwiftStorageSpec.SimpleAuth)
				{
					result = new SoftlayerSwiftStorageView(pEditMode, pColConst, pStorageSpecPm);
				}
				else
				{
					result = new IbmSwiftStorageView(pEditMode, pColConst, pStorageSpecPm);
				}
				break;
			case AZURE_FILES:
				result = new AzureFilesStorageView(pEditMode, pColConst, pStorageSpecPm);
				break;
			default:
				AtsModelHelper.throwUnsupported(pStorageType);
				return null;
		}
		// Every view receives the full transfer server list, not only the servers for its own
		// storage type.
		result.setAllTransferServers(pServers);
		return result;
	}

	static Map<StorageType, EditStorageSpecView> createStorageViews(EditMode pEditMode, String pColConst, TransferServers pServers, AccessKeyPm pAccessKeyPm)
	{
		Map<StorageType, EditStorageSpecView> result = new HashMap<StorageType, EditStorageSpecView>();
		for (StorageType type : VIEW_SUPPORTED_STORAGES)
		{
			// The view gets the caller's edit mode, but its spec model is always in CREATE mode
			// and wraps a new spec from createStorageSpec, so each type starts with blank values.
			result.put(type, createStorageView(type, pEditMode, pServers, pColConst,
			                                   new StorageSpecPm(EditMode.CREATE, AtsModelHelper.createStorageSpec(type), pAccessKeyPm)));
		}
		return result;
	}

	public static String getCloudName(String pCloud)
	{
		// For cloud "X" the key is "Cloud.X.text"; when no text is found the raw cloud string is
		// shown.
		String result = Messages.getString("Cloud." + pCloud + ".text", true);
		return result == null ? pCloud : result;
	}

	public static String getRegionName(StorageType.Cloud pCloud, TransferServerInfo pServer)
	{
		// For cloud AZURE and region "r1" the key is "azure.region.r1"; Locale.US keeps the
		// lowercasing independent of the user's locale.
		return Messages.getString(pCloud.name().toLowerCase(Locale.US) + ".region." + pServer.getRegion(), false);
	}

	public static String getFullRegionDisplay(StorageType.Cloud pCloud, TransferServerInfo pServer)
	{
		String text = getRegionName(pCloud, pServer);
		// Azure regions show only the name, or the raw region when no name exists. Other clouds
		// show the "region.full-name" message built from the name and the region, or just the raw
		// region.
		if (pCloud == StorageType.Cloud.AZURE)
		{
			return getRegionDisplay(pCloud, pServer);
		}
		return text == null ? pServer.getRegion() : Messages.getMessage("region.full-name", text, pServer.getRegion());
	}

	public static String getRegionDisplay(StorageType.Cloud pCloud, TransferServerInfo pServer)
	{
		String text = getRegionName(pCloud, pServer);
		return text == null ? pServer.getRegion() : text;
	}
}
