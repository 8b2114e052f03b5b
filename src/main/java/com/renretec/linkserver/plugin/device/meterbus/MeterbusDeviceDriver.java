/*
 * Reads an M-Bus meter through a MeterbusDeviceController and publishes its data blocks as
 * variables of a DeviceContext. setupDeviceContext must run first, because it creates the
 * controller and registers the connectionProperties variable that connect and both read methods
 * look up. readVariableDefinitions turns each current block into a value variable and a metadata
 * variable, and fills metaDataCache, which readVariableValue later serves for metadata variables.
 * readVariableValue fetches a fresh readout on every call and returns the current block. When
 * enabled, it also pushes older storage slots as dated historical values and then sends delete
 * requests for them.
 */
package com.renretec.linkserver.plugin.device.meterbus;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.mbus4j.dataframes.UserDataResponse;
import net.sf.mbus4j.dataframes.datablocks.DataBlock;
import net.sf.mbus4j.dataframes.datablocks.DateAndTimeDataBlock;
import net.sf.mbus4j.dataframes.datablocks.DateDataBlock;
import net.sf.mbus4j.dataframes.datablocks.vif.SiPrefix;
import net.sf.mbus4j.dataframes.datablocks.vif.UnitOfMeasurement;
import net.sf.mbus4j.dataframes.datablocks.vif.Vif;
import net.sf.mbus4j.dataframes.datablocks.vif.VifPrimary;

public class MeterbusDeviceDriver extends AbstractDeviceDriver {
	
	public static final String DEVICE_TYPE = "meterbus";
	
	/**
	 * Blocks with this storage number count as current readings; any other number is a historical
	 * slot, which gets no variable of its own and is dated by a time-point block with the same
	 * number.
	 */
	public static final int METERBUS_CURRENT_DATA_STORAGE_NUMBER = 0;
	
	/**
	 * Appended to a label to name its metadata variable; readVariableValue detects it with
	 * endsWith and cuts the name at its first occurrence to recover the label.
	 */
	public static final String META_DATA_VARIABLE_SUFFIX = "_metadata";
	
	public static final String VF_COUNTER_DATA_FIELD_CODE = "dataFieldCode";
	public static final String VF_COUNTER_FUNCTION_FIELD = "functionField";
	public static final String VF_COUNTER_STORAGE_NUMBER = "storageNumber";
	public static final String VF_COUNTER_SUB_UNIT = "subUnit";
	public static final String VF_COUNTER_TARIFF = "tariff";
	public static final String VF_COUNTER_VIF_TYPE = "vifType";
	public static final String VF_COUNTER_DESCRIPTION = "description";
	public static final String VF_COUNTER_UNIT_OF_MEASUREMENT = "unitOfMeasurement";
	public static final String VF_COUNTER_SI_PREFIX = "siPrefix";
	public static final String VF_COUNTER_EXPONENT = "exponent";
	public static final String VF_COUNTER_DATA = "data";
	
	
	private MeterbusDeviceController controller;
	/**
	 * Metadata tables keyed by the raw Vif label rather than the converted variable name; blocks
	 * sharing a label keep only the last table stored.
	 */
	private Map<String, DataTable> metaDataCache;
	
	/**
	 * The record built in addMetaToCache is positional, so adding or moving a field here needs the
	 * same change there; the last three fields are nullable because that record holds null when a
	 * block has no unit or SI prefix.
	 */
	public static final TableFormat VFT_COUNTER_META = new TableFormat(1, 1);
	static {
		
		VFT_COUNTER_META.addField(FieldFormat.create("<" + VF_COUNTER_DATA_FIELD_CODE + "><S><D=" + Lres.get().getString("counterDataFieldCodeDescription") + ">"));
		VFT_COUNTER_META.addField(FieldFormat.create("<" + VF_COUNTER_FUNCTION_FIELD + "><S><D=" + Lres.get().getString("counterFunctionFieldDescription") + ">"));
		VFT_COUNTER_META.addField(FieldFormat.create("<" + VF_COUNTER_STORAGE_NUMBER + "><I><D=" + Lres.get().getString("counterStorageNumberDescription") + ">"));
		VFT_COUNTER_META.addField(FieldFormat.create("<" + VF_COUNTER_SUB_UNIT + "><I><D=" + Lres.get().getString("counterSubUnitDescription") + ">"));
		VFT_COUNTER_META.addField(FieldFormat.create("<" + VF_COUNTER_TARIFF + "><I><D=" + Lres.get().getString("counterTariffDescription") + ">"));
		VFT_COUNTER_META.addField(FieldFormat.create("<" + VF_COUNTER_VIF_TYPE + "><S><D=" + Lres.get().getString("counterVifTypeDescription") + ">"));
		VFT_COUNTER_META.addField(FieldFormat.create("<" + VF_COUNTER_DESCRIPTION + "><S><D=" + Lres.get().getString("counterDescriptionDescription") + ">"));
		FieldFormat<Object> ff = FieldFormat.create("<" + VF_COUNTER_UNIT_OF_MEASUREMENT + "><S><D=" + Lres.get().getString("counterUnitOfMeasurementDescription") + ">");
		ff.setNullable(true);
		VFT_COUNTER_META.addField(ff);
		ff = FieldFormat.create("<" + VF_COUNTER_SI_PREFIX + "><S><D=" + Lres.get().getString("counterSiPrefixDescription") + ">");
		ff.setNullable(true);
		VFT_COUNTER_META.addField(ff);
		ff = FieldFormat.create("<" + VF_COUNTER_EXPONENT + "><I><D=" + Lres.get().getString("counterExponentDescription") + ">");
		ff.setNullable(true);
		VFT_COUNTER_META.addField(ff);
	}
	/**
	 * A single string field holds the block value as text, so every value variable has this format
	 * whatever the block's data type.
	 */
	public static final TableFormat VFT_COUNTER_DATA = new TableFormat(1, 1);
	static {
		VFT_COUNTER_DATA.addField(FieldFormat.create("<" + VF_COUNTER_DATA + "><S><D=" + Lres.get().getString("counterDataDescription") + ">"));
	}
	
	public MeterbusDeviceDriver() {
		super(Lres.get().getString("meterbus"), ConnectionProperties.FORMAT);
	}
	
	// ----------------------------- DRIVER METHODS -----------------------------
	
	@Override
	public void setupDeviceContext(final DeviceContext deviceContext) throws ContextException {
		super.setupDeviceContext(deviceContext);
		// The controller is created only here, so connect depends on this method having run;
		// disconnect tolerates a null controller.
		controller = new MeterbusDeviceController();
		
		// Default synchronization period of this device is set to 60 minutes
		deviceContext.setDefaultSynchronizationPeriod(60 * 60 * 1000L);
		
		// Creating a variable that holds the connection parameters
		final VariableDefinition vd = new VariableDefinition("connectionProperties", ConnectionProperties.FORMAT, true, true, Cres.get().getString("connectionProperties"), "access");
		vd.setIconId("var_connection");
		vd.setValueClass(ConnectionProperties.class);
		// Only managers may change these settings; the name "connectionProperties" must match the
		// lookups in connect and the read methods.
		vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
		deviceContext.addVariableDefinition(vd);
		
		deviceContext.setDeviceType(DEVICE_TYPE);
		
	}
	
	@Override
	public void connect() throws DeviceException {
		try {
			final ConnectionProperties cp = (ConnectionProperties) getDeviceContext().getVariableObject("connectionProperties", getDeviceContext().getCallerController());
			controller.connect(cp);
			// Reached only after controller.connect returns; if either call throws, the catch
			// below closes the controller.
			super.connect();
		} catch (final Exception e) {
			try {
				// A cleanup failure is only logged, so the caller receives the original exception.
				controller.disconnect();
			} catch (final Exception ex) {
				log.warn("Serial port was not properly closed in exception cleanup", ex);
			}
			throw new DeviceException(e);
		}
	}
	
	@Override
	public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException {
		final ConnectionProperties cp = (ConnectionProperties) getDeviceContext().getVariableObject("connectionProperties", getDeviceContext().getCallerController());
		try {
			// One readout serves every block; a null response becomes a DeviceException, which the
			// catch below wraps again with the same message.
			final UserDataResponse dataBlocks = controller.readValue(cp.getMeterAddress());
			if (dataBlocks == null) {
				throw new DeviceException("Reading counter definitions from slave failed");
			}
			final List<VariableDefinition> ret = new ArrayList<>();
			metaDataCache = new HashMap<>();
			for (final DataBlock dataBlock : dataBlocks) {
				// Only current blocks define variables; historical slots share the same labels and
				// are handled in readVariableValue.
				if (dataBlock.getStorageNumber() != METERBUS_CURRENT_DATA_STORAGE_NUMBER) {
					continue;
				}
				final Vif vif = dataBlock.getVif();
				final String metaDescription = Lres.get().getString("metaData") + " " + dataBlock.getParamDescr();
				String metadataVariableName = Util.descriptionToName(vif.getLabel() + META_DATA_VARIABLE_SUFFIX);
				// Each current block yields two definitions, metadata first; both pass through
				// Util.descriptionToName, so they match the names compared in
				// getDataBlocksByLabel.
				ret.add(new VariableDefinition(metadataVariableName, VFT_COUNTER_META, true, false, metaDescription, "remote"));
				String variableName = Util.descriptionToName(vif.getLabel());
				ret.add(new VariableDefinition(variableName, VFT_COUNTER_DATA, true, false, dataBlock.getParamDescr(), "remote"));
				addMetaToCache(dataBlock);
			}
			return ret;
		} catch (final Exception e) {
			throw new DeviceException(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the one-record metadata table for a block and stores it under the raw Vif label, the
	 * key readVariableValue uses.
	 */
	private void addMetaToCache(DataBlock dataBlock) {
		final DataTable meta = new DataTable(VFT_COUNTER_META);
		SiPrefix siPrefix = dataBlock.getSiPrefix();
		UnitOfMeasurement uom = dataBlock.getUnitOfMeasurement();
		String label = dataBlock.getVif().getLabel();
		meta.addRecord(new Object[]{
				dataBlock.getDataFieldCode().getLabel(),
				dataBlock.getFunctionField().getLabel(),
				dataBlock.getStorageNumber(),
				dataBlock.getSubUnit(),
				dataBlock.getTariff(),
				dataBlock.getVif().getVifType().getLabel(),
				dataBlock.getParamDescr(),
				uom == null ? null : uom.getLabel(),
				siPrefix == null ? null : siPrefix.getLabel(),
				dataBlock.getExponent()
		});
		metaDataCache.put(label, meta);
	}
	
	/**
	 * Collects, in response order, every block whose converted Vif label equals the name; one
	 * label can appear in several blocks, for example the current value and storage slots 1 and 2.
	 */
	private List<DataBlock> getDataBlocksByLabel(String label, UserDataResponse dataBlocks) {
		List<DataBlock> counterDataBlocks = new ArrayList<>();
		for (DataBlock dataBlock : dataBlocks) {
			String dataBlockLabel = Util.descriptionToName(dataBlock.getVif().getLabel());
			//filter multiple data blocks from the vif
			if (dataBlockLabel.equals(label)) {
				counterDataBlocks.add(dataBlock);
			}
		}
		return counterDataBlocks;
	}
	
	@Override
	public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException {
		final ConnectionProperties cp = (ConnectionProperties) getDeviceContext().getVariableObject("connectionProperties", getDeviceContext().getCallerController());
		try {
			UserDataResponse dataBlocks = getMeterData();
			DataTable ret = null;
			boolean isMeta = vd.getName().endsWith(META_DATA_VARIABLE_SUFFIX);
			// For example, "volume_metadata" gives isMeta true and blockLabel "volume"; a name
			// without the suffix is used unchanged.
			String blockLabel = isMeta ? vd.getName().substring(0, vd.getName().indexOf(META_DATA_VARIABLE_SUFFIX)) : vd.getName();
			List<DataBlock> counterDataBlocks = getDataBlocksByLabel(blockLabel, dataBlocks);
			if (counterDataBlocks.isEmpty()) {
				throw new ContextException("No value read for value description: " + vd.getName());
			}
			for (DataBlock dataBlock : counterDataBlocks) {
				DataTable value;
				if (isMeta) {
					// The cache holds one table per label, so every matching block gets the same
					// table, and only a storage-0 block returns it.
					value = metaDataCache.get(dataBlock.getVif().getLabel());
				} else {
					value = new DataTable(vd.getFormat());
					value.addRecord(new Object[]{dataBlock.getValueAsString()});
				}
				// A historical block of a value variable is pushed with the date of its storage slot
				// and then removed from the meter. Only a current block becomes the returned value, and if several
				// match, the last one wins.
				if (!isMeta && cp.isProcessHistoricalData() && dataBlock.getStorageNumber() != METERBUS_CURRENT_DATA_STORAGE_NUMBER) {
					// If a slot has no time-point block, an exception is thrown here, and the
					// catch below turns it into a DeviceException for the whole read, including
					// the current value.
					Date recordDate = getHistoricalRecordDate(dataBlocks, dataBlock.getStorageNumber());
					getDeviceContext().processHistoricalValue(vd.getName(), recordDate, value);
					// A missing acknowledgment is only logged because the value is already pushed;
					// if the first delete throws, the second is not sent.
					try {
						controller.deleteFromReadoutList(dataBlock);
						controller.deleteHistoricalData(dataBlock);
					} catch (NoAcknowledgmentException nae) {
						log.warn("Possible future duplication of read historical data", nae);
					}
				} else if (dataBlock.getStorageNumber() == METERBUS_CURRENT_DATA_STORAGE_NUMBER) {
					ret = value;
				}
			}
			// Reached when no matching block has storage number 0, for instance when only
			// historical slots were reported.
			if (ret == null) {
				throw new ContextException("No spot value read for value description: " + vd.getName());
			}
			return ret;
		} catch (final Exception e) {
			// ContextExceptions thrown above, such as those for missing blocks or dates, also
			// leave as DeviceException with their message kept.
			throw new DeviceException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the value of the first block with this storage number whose Vif is a date or
	 * time-and-date time point; a time-point block of any other class is passed over, and if no
	 * block fits, a ContextException is thrown.
	 */
	private Date getHistoricalRecordDate(UserDataResponse dataBlocks, long storageNumber) throws ContextException {
		for (DataBlock dataBlock : dataBlocks) {
			Vif vif = dataBlock.getVif();
			boolean isTimePoint = VifPrimary.TIMEPOINT_DATE.equals(vif) || VifPrimary.TIMEPOINT_TIME_AND_DATE.equals(vif);
			if (dataBlock.getStorageNumber() == storageNumber && isTimePoint) {
				if (dataBlock instanceof DateDataBlock) {
					return ((DateDataBlock) dataBlock).getValue();
				} else if (dataBlock instanceof DateAndTimeDataBlock) {
					return ((DateAndTimeDataBlock) dataBlock).getValue();
				}
			}
		}
		throw new ContextException("Could not resolve date for a historical value with storage number " + storageNumber);
	}
	
	/**
	 * Looks up connectionProperties on each call rather than keeping it, then reads the meter at
	 * the configured address.
	 */
	private UserDataResponse getMeterData() throws IOException, InterruptedException {
		final ConnectionProperties cp = (ConnectionProperties) getDeviceContext().getVariableObject("connectionProperties", getDeviceContext().getCallerController());

		return controller.readValue(cp.getMeterAddress());
	}
	
	@Override
	public void disconnect() throws DeviceException {
		try {
			// The null check lets disconnect run before setupDeviceContext has created a
			// controller; if controller.disconnect throws, super.disconnect is skipped and the
			// error is wrapped.
			if (controller != null) {
				controller.disconnect();
			}
			super.disconnect();
		} catch (final Exception ex) {
			throw new DeviceException(ex);
		}
	}
}
