/*
 * Builds a one-example data set whose attributes are computed from user expressions, then
 * optionally moves some of those attributes into special roles. At design time a metadata rule
 * parses each expression without data to predict attribute names and types, and stores the result
 * in a wrapper so the role list's attribute chooser can offer the attributes that will be
 * generated. At run time doWork adds every expression attribute to a blank one-row set first and
 * applies the role entries afterwards, so a role entry can name any generated attribute. Both
 * paths build their parser through getExpressionParser, which briefly switches the operator's
 * compatibility level.
 */
package com.elnoza.operator.data.generation;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.utils.ExampleSets;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.OperatorVersion;
import com.rapidminer.operator.ProcessSetupError;
import com.rapidminer.operator.SimpleProcessSetupError;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.error.AttributeNotFoundError;
import com.rapidminer.operator.ports.MetaDataChangeListener;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.MetaDataProvider;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeExpression;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.expression.ExampleResolver;
import com.rapidminer.tools.expression.Expression;
import com.rapidminer.tools.expression.ExpressionException;
import com.rapidminer.tools.expression.ExpressionParser;
import com.rapidminer.tools.expression.internal.ExpressionParserUtils;
import com.rapidminer.tools.expression.internal.UnknownResolverVariableException;
import com.rapidminer.tools.plugin.Plugin;

import java.util.List;

public class GenerateDataFromExpressionsOperator extends LicensedOperator {

    /**
     * Feeds the role list's attribute chooser with the metadata last computed by the transformer
     * rule; listener registration is ignored, so the chooser only sees whatever metadata is
     * current when it asks.
     */
    private final class MetaDataWrapper implements MetaDataProvider {

        private MetaData metaData = new ExampleSetMetaData();

        @Override
        public void removeMetaDataChangeListener(MetaDataChangeListener listener) {
        }

        @Override
        public MetaData getMetaData() {
            return metaData;
        }

        /**
         * A null argument is replaced by empty metadata, so getMetaData never returns null to the
         * chooser.
         */
        public void setMetaData(MetaData metaData) {
            if (metaData == null) {
                this.metaData = new ExampleSetMetaData();
            } else {
                this.metaData = metaData;
            }
        }

        @Override
        public void addMetaDataChangeListener(MetaDataChangeListener listener) {
        }
    }

    public static final String PARAMETER_ATTRIBUTE_PAIRS = "attribute_list";
    public static final String PARAMETER_ATTRIBUTE_NAME = "name";
    public static final String PARAMETER_ATTRIBUTE_VALUE = "expression";

    public static final String PARAMETER_ROLE_PAIRS = "role_list";
    public static final String PARAMETER_ROLE_NAME = "attribute_name";
    public static final String PARAMETER_ROLE_ROLE = "role";

    public static final String REGULAR_ROLE = "regular";

    /**
     * Role choices offered in the role list: every known attribute type except the one equal to
     * Attributes.ATTRIBUTE_NAME, hence one slot fewer than the source array.
     */
    public static final String[] AVAILABLE_ROLES = new String[Attributes.KNOWN_ATTRIBUTE_TYPES.length - 1];
    static {
        // The j bound stops copying once the shorter array is full, so no index can run past its
        // end.
        for (int i = 0, j = 0; i < Attributes.KNOWN_ATTRIBUTE_TYPES.length && j < AVAILABLE_ROLES.length; i++) {
            if (!Attributes.KNOWN_ATTRIBUTE_TYPES[i].equals(Attributes.ATTRIBUTE_NAME)) {
                AVAILABLE_ROLES[j++] = Attributes.KNOWN_ATTRIBUTE_TYPES[i];
            }
        }
    }

    private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set output");
    private OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();
    private MetaDataWrapper metaDataWrapper = new MetaDataWrapper();


    public GenerateDataFromExpressionsOperator(OperatorDescription description) {
        super(description);
        // Attributes and roles are added to the metadata before it is stored in the wrapper, so
        // the role chooser sees the attributes the expressions will create; the example count is
        // fixed at 1 to match the single row built in doWork.
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exampleSetOutputPort) {

            /**
             * generate a minimal MetaData
             */
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                generateMetaData(unmodifiedMetaData);
                unmodifiedMetaData.setNumberOfExamples(1);
                metaDataWrapper.setMetaData(unmodifiedMetaData);
                return unmodifiedMetaData;
            }
        });
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        // An empty attribute list is rejected below, because with no expression the output would
        // have no attributes at all.
        List<String[]> attributePairs =
                ParameterTypeList.transformString2List(getParameters().getParameter(PARAMETER_ATTRIBUTE_PAIRS));
        List<String[]> rolePairs = getParameterList(PARAMETER_ROLE_PAIRS);

        if (attributePairs.size() == 0) {
            throw new UndefinedParameterError(PARAMETER_ATTRIBUTE_PAIRS);
        }

        // One progress step per attribute and per role entry, e.g. 3 expressions and 2 roles give
        // a total of 5.
        getProgress().setTotal(attributePairs.size() + rolePairs.size());

        // One blank example with no attributes; the resolver and parser work on this same set,
        // into which each expression's attribute is added in list order.
        ExampleSet exampleSet = ExampleSets.from().withBlankSize(1).build();
        ExampleResolver resolver = new ExampleResolver(exampleSet);
        ExpressionParser parser = getExpressionParser(resolver);

        for (String[] pair : attributePairs) {
            String name = pair[0];
            String expression = pair[1];
            try {
                ExpressionParserUtils.addAttribute(exampleSet, name, expression, parser, resolver, this);
                getProgress().step();
            } catch (ExpressionException e) {
                // Turns a parse or evaluation failure into a user error that carries the offending
                // expression text.
                throw ExpressionParserUtils.convertToUserError(this, expression, e);
            }
        }
        // Roles are set only after all attributes exist, so a role entry may name an attribute
        // defined anywhere in the attribute list.
        for (String[] pair : rolePairs) {
            String name = pair[0];
            String role = pair[1];
            setRole(exampleSet, name, role);
            getProgress().step();
        }
        getProgress().complete();
        exampleSetOutputPort.deliver(exampleSet);
        throughExtender.passDataThrough();
    }

    /**
     * The compatibility level is switched to the level matching the plugin's required platform
     * version only while the parser is created, and the previous level is restored before
     * returning, so the rest of the operator keeps its configured level.
     */
    private ExpressionParser getExpressionParser(ExampleResolver resolver) {
        OperatorVersion originalCompatibilityLevel = getCompatibilityLevel();
        Plugin plugin = getOperatorDescription().getProvider();
        setCompatibilityLevel(OperatorVersion.asNewOperatorVersion(plugin.getNecessaryRapidMinerVersion()));
        ExpressionParser parser = ExpressionParserUtils.createAllModulesParser(this, resolver);
        setCompatibilityLevel(originalCompatibilityLevel);
        return parser;
    }

    private void setRole(ExampleSet exampleSet, String attributeName, String role) throws UserError {
        Attribute attribute = exampleSet.getAttributes().get(attributeName);
        if (attribute == null) {
            throw new AttributeNotFoundError(this, PARAMETER_ROLE_NAME, attributeName);
        }
        if (role == null || role.trim().length() == 0) {
            throw new UndefinedParameterError(PARAMETER_ROLE_ROLE, this, "");
        }
        // The attribute is removed before it is re-added, so it ends up in exactly one place,
        // either among the regular attributes or under the chosen special role.
        exampleSet.getAttributes().remove(attribute);
        if (role.equals(REGULAR_ROLE)) {
            exampleSet.getAttributes().addRegular(attribute);
        } else {
            exampleSet.getAttributes().setSpecialAttribute(attribute, role);
        }

    }

    /**
     * Predicts the output attributes without evaluating any data: each expression is only parsed,
     * and its expression type decides the attribute's metadata type.
     */
    private void generateMetaData(ExampleSetMetaData exampleSetMetaData) {
        List<String[]> attributePairs;
        List<String[]> rolePairs;
        try {
            attributePairs =
                    ParameterTypeList.transformString2List(getParameters().getParameter(PARAMETER_ATTRIBUTE_PAIRS));
            rolePairs = getParameterList(PARAMETER_ROLE_PAIRS);

        } catch (UndefinedParameterError e) {
            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
                    PARAMETER_ROLE_PAIRS));
            return;
        }
        // With no resolver, an expression that refers to another attribute cannot resolve it; the
        // catch below records such attributes as nominal, since their real type cannot be known
        // here.
        ExpressionParser parser = getExpressionParser(null);
        for (String[] pair : attributePairs) {
            String attName = pair[0];
            try {
                Expression expression = parser.parse(pair[1]);
                AttributeMetaData amd =
                        ExpressionParserUtils.generateAttributeMetaData(exampleSetMetaData, attName, expression.getExpressionType());
                exampleSetMetaData.addAttribute(amd);
            } catch (ExpressionException e) {
                if (e.getCause() != null && e.getCause() instanceof UnknownResolverVariableException) {
                    exampleSetMetaData.addAttribute(new AttributeMetaData(attName, Ontology.NOMINAL));
                } else {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "toolkit.invalid.expression", pair[1], attName));
                    // Processing stops at the first invalid expression. Later attributes and all
                    // role entries are then missing from the metadata.
                    return;
                }
            }
        }
        for (String[] pair : rolePairs) {
            String name = pair[0];
            String role = pair[1];
            setRoleMetaData(exampleSetMetaData, name, role);

        }
    }

    /**
     * Only updates metadata: a role entry naming an attribute that the expressions do not define
     * is reported as a setup error instead of being thrown.
     */
    private void setRoleMetaData(ExampleSetMetaData exampleSetMetaData, String attributeName, String role) {
        AttributeMetaData attribute = exampleSetMetaData.getAttributeByName(attributeName);
        if (attribute == null) {
            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "toolkit.attribute.missing", attributeName,
                    PARAMETER_ROLE_PAIRS));
            return;
        }
        exampleSetMetaData.getAttributeByName(attributeName).setRole(role);
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Required list of name and expression pairs; every row becomes one attribute of the
        // single generated example.
        ParameterType type = new ParameterTypeList(PARAMETER_ATTRIBUTE_PAIRS, "Defines attributes and values for one example returned.",
                new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "The name of the attribute."),
                new ParameterTypeExpression(PARAMETER_ATTRIBUTE_VALUE, "An expression to be parsed into the value of the attribute.",
                        new ParameterTypeExpression.OperatorVersionCallable(this)),
                false);
        type.setOptional(false);
        types.add(type);
        // Optional role list; its attribute column reads choices from the wrapper filled by the
        // metadata rule, and the role column defaults to the first entry of AVAILABLE_ROLES.
        types.add(new ParameterTypeList(PARAMETER_ROLE_PAIRS, "Defines additional roles for the attributes defined.",
                new ParameterTypeAttribute(PARAMETER_ROLE_NAME, "The name of the attribute.", metaDataWrapper, true, Ontology.ATTRIBUTE_VALUE),
                new ParameterTypeCategory(PARAMETER_ROLE_ROLE, "The target role of the attribute.", AVAILABLE_ROLES, 0),
                false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
