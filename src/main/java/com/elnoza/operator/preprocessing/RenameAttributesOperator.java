/*
 * Renames attributes of an example set from up to three sources: a single old/new parameter pair,
 * a parameter list of pairs, and an optional rename table whose two nominal attributes hold an old
 * and a new name per row. apply gathers the pairs in that order and renames the attributes in
 * place. modifyMetaData replays only the parameter pairs on meta data, so design-time checks see
 * the new names; the table is not read there. The ignore flag decides whether unknown old names
 * fail or are passed over.
 */
package com.elnoza.operator.preprocessing;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.error.AttributeNotFoundError;
import com.rapidminer.operator.error.AttributeWrongTypeError;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.AttributeSetPrecondition;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.MetaDataInfo;
import com.rapidminer.operator.ports.metadata.SimpleMetaDataError;
import com.rapidminer.operator.preprocessing.AbstractDataProcessing;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.container.Pair;

import java.util.LinkedList;
import java.util.List;

/**
 * This operator allows the user to rename attributes. All attributes which need to be renamed can
 * either be provided by a rename table, directly via parameters, or a combination of both.
 */
public class RenameAttributesOperator extends AbstractDataProcessing {

    /**
     * Also used as the key of the first column inside the attributes list, so single and list
     * entries share the old_name and new_name keys.
     */
    public static final String PARAMETER_ATTRIBUTE = "old_name";

    public static final String PARAMETER_NEW_NAME = "new_name";

    public static final String PARAMETER_ATTRIBUTES = "attributes";

    public static final String PARAMETER_OLD_NAME_ATTRIBUTE = "old_name_attribute";

    public static final String PARAMETER_NEW_NAME_ATTRIBUTE = "new_name_attribute";

    public static final String PARAMETER_IGNORE_UNKNOWN = "ignore_unknown_attributes";

    /**
     * Read with getDataOrNull in apply, so leaving this port unconnected simply skips table
     * renamings.
     */
    private InputPort renameTableInputPort = getInputPorts().createPort("rename_table");

    public RenameAttributesOperator(OperatorDescription description) {
        super(description);

        // Requires that the attribute named by old_name, and the first column of every attributes
        // list row, exist on the example-set input, so missing names are flagged at design time.
        getExampleSetInputPort().addPrecondition(new AttributeSetPrecondition(getExampleSetInputPort(),
                AttributeSetPrecondition.getAttributesByParameter(this, PARAMETER_ATTRIBUTE)));
        getExampleSetInputPort().addPrecondition(new AttributeSetPrecondition(getExampleSetInputPort(),
                AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_ATTRIBUTES, 0)));
        renameTableInputPort.addPrecondition(new AttributeSetPrecondition(getExampleSetInputPort(),
                AttributeSetPrecondition.getAttributesByParameter(this, PARAMETER_OLD_NAME_ATTRIBUTE, PARAMETER_NEW_NAME_ATTRIBUTE)));
    }

    @Override
    protected MetaData modifyMetaData(ExampleSetMetaData metaData) {
        boolean ignoreUnknown = getParameterAsBoolean(PARAMETER_IGNORE_UNKNOWN);
        List<Pair<String, String>> renamingOperations = new LinkedList<Pair<String, String>>();

        // reading in additional parameters
        try {
            // Unlike apply, this needs both single parameters set and does not drop empty names.
            // If reading throws UndefinedParameterError, the pairs gathered so far are still
            // replayed below.
            if (isParameterSet(PARAMETER_NEW_NAME) && isParameterSet(PARAMETER_ATTRIBUTE)) {
                String oldName = getParameterAsString(PARAMETER_ATTRIBUTE);
                String newName = getParameterAsString(PARAMETER_NEW_NAME);
                renamingOperations.add(new Pair<>(oldName, newName));
            }

            if (isParameterSet(PARAMETER_ATTRIBUTES)) {
                List<String[]> renamings = getParameterList(PARAMETER_ATTRIBUTES);
                for (String[] pair : renamings) {
                    renamingOperations.add(new Pair<>(pair[0], pair[1]));
                }
            }
        } catch (UndefinedParameterError error) {
        }

        // then do actual renaming operations
        for (Pair<String, String> op : renamingOperations) {

            String oldName = op.getFirst();
            String newName = op.getSecond();
            AttributeMetaData amd = metaData.getAttributeByName(oldName);

            // An unknown old name or a missing new name, when unknown attributes are not ignored,
            // adds a placeholder attribute of generic value type under the new name, so later meta
            // data still shows it.
            if (amd == null || newName == null) {
                if (!ignoreUnknown) {
                    metaData.addAttribute(new AttributeMetaData(newName, Ontology.ATTRIBUTE_VALUE));
                }
            } else {
                // Renames unless the new name is certainly present; when containment is unknown,
                // the rename still goes ahead.
                if (metaData.containsAttributeName(newName) != MetaDataInfo.YES) {
                    amd.setName(newName);
                } else {
                    // only throw an error if we actually change something
                    if (oldName != null && oldName.equals(newName)) {
                        // Renaming to the same name raises no error; later pairs still apply.
                        continue;
                    } else {
                        // A clash with a different existing attribute is reported as a setup error
                        // on the input port, and the loop continues with later pairs.
                        getInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getInputPort(), "already_contains_attribute", newName));
                    }
                }
            }
        }

        return metaData;
    }

    @Override
    public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
        boolean ignoreUnknown = getParameterAsBoolean(PARAMETER_IGNORE_UNKNOWN);
        List<Pair<String, String>> renamingOperations = new LinkedList<Pair<String, String>>();

        // reading in parameters
        if (isParameterSet(PARAMETER_NEW_NAME) || isParameterSet(PARAMETER_ATTRIBUTE)) {
            String oldName = getParameterAsString(PARAMETER_ATTRIBUTE);
            String newName = getParameterAsString(PARAMETER_NEW_NAME);
            if (oldName != null && !oldName.isEmpty() && newName != null && !newName.isEmpty()) {
                renamingOperations.add(new Pair<>(oldName, newName));
            }
        }

        if (isParameterSet(PARAMETER_ATTRIBUTES)) {
            List<String[]> renamings = getParameterList(PARAMETER_ATTRIBUTES);
            for (String[] pair : renamings) {
                // Same rule for list rows: a row with an empty old or new name is skipped.
                if (pair[0] != null && !pair[0].isEmpty() && pair[1] != null && !pair[1].isEmpty()) {
                    renamingOperations.add(new Pair<>(pair[0], pair[1]));
                }
            }
        }

        ExampleSet renamingTable = renameTableInputPort.getDataOrNull(ExampleSet.class);

        // Both table attributes are checked to exist and be nominal before any row is read, so a
        // bad table fails before any attribute is renamed. Table rows are taken as they are,
        // without the empty-name filter.
        if (renamingTable != null) {
            Attribute oldNameAttribute = renamingTable.getAttributes().get(getParameterAsString(PARAMETER_OLD_NAME_ATTRIBUTE));
            Attribute newNameAttribute = renamingTable.getAttributes().get(getParameterAsString(PARAMETER_NEW_NAME_ATTRIBUTE));
            if (oldNameAttribute == null) {
                throw new AttributeNotFoundError(this, PARAMETER_OLD_NAME_ATTRIBUTE, getParameterAsString(PARAMETER_OLD_NAME_ATTRIBUTE));
            } else if (newNameAttribute == null) {
                throw new AttributeNotFoundError(this, PARAMETER_NEW_NAME_ATTRIBUTE, getParameterAsString(PARAMETER_NEW_NAME_ATTRIBUTE));
            } else if (!oldNameAttribute.isNominal()) {
                throw new AttributeWrongTypeError(this, oldNameAttribute, Ontology.NOMINAL);
            } else if (!newNameAttribute.isNominal()) {
                throw new AttributeWrongTypeError(this, newNameAttribute, Ontology.NOMINAL);
            } else {
                for (Example example : renamingTable) {
                    renamingOperations.add(new Pair<>(example.getValueAsString(oldNameAttribute), example.getValueAsString(newNameAttribute)));
                }
            }
        }

        // do actual renaming
        for (Pair<String, String> op : renamingOperations) {
            Attribute attribute = exampleSet.getAttributes().get(op.getFirst());
            if (!ignoreUnknown && attribute == null) {
                throw new UserError(this, 160, op.getFirst());
            }

            if (attribute != null) {
                // Renames the attribute object in place; the same example set is returned.
                attribute.setName(op.getSecond());
            }
        }
        return exampleSet;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The old name of the attribute.", this.getExampleSetInputPort(), false));
        types.add(new ParameterTypeString(PARAMETER_NEW_NAME, "The new name of the attribute.", false));
        types.add(new ParameterTypeList(PARAMETER_ATTRIBUTES,
                                        "A list that can be used to define additional attributes that should be renamed.",
                                        new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The old name of the attribute.", this.getExampleSetInputPort(), false),
                                        new ParameterTypeString(PARAMETER_NEW_NAME, "The new name of the attribute.", false), false));
        types.add(new ParameterTypeAttribute(PARAMETER_OLD_NAME_ATTRIBUTE, "The attribute in the given renaming table holding the old name.", renameTableInputPort,
                Ontology.NOMINAL));
        types.add(new ParameterTypeAttribute(PARAMETER_NEW_NAME_ATTRIBUTE, "The attribute in the given renaming table holding the new name.", renameTableInputPort,
                Ontology.NOMINAL));

        types.add(new ParameterTypeBoolean(PARAMETER_IGNORE_UNKNOWN, "If checked, specified attributes that are not present in the given table will be ignored. "
                + "Otherwise the operator assumes that each attribute needs to be present and throws an error if not.", false));

        // Overrides whatever flags were given to the constructors above, so every parameter ends
        // up optional and non-expert.
        types.forEach(p -> {
            p.setExpert(false);
            p.setOptional(true);
        });

        return types;
    }

    @Override
    public boolean writesIntoExistingData() {
        // Reports that apply changes no data values, only attribute names.
        return false;
    }
}
