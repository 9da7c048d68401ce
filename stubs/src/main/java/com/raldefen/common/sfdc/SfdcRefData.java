// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;

/**
 * Reference data about Salesforce: metadata types (directory, suffix, flags as in MetadataTypeInfo,
 * related type, element in the parent file), debug log event types and lists of sobjects. Types
 * missing from the table follow the usual pattern: directory is the plural and suffix the singular
 * of the lower-camel name, and *Settings types live in settings/.
 */
public class SfdcRefData {
	public static final SfdcRefData INSTANCE = new SfdcRefData();

	private static final String TYPES = String.join("\n",
			"ApexClass classes cls MW", "ApexComponent components component MW", "ApexPage pages page MW",
			"ApexTrigger triggers trigger MW", "ApexTestSuite testSuites testSuite W",
			"AuraDefinitionBundle aura - BW", "LightningComponentBundle lwc - BW", "ExperienceBundle experiences site BW",
			"StaticResource staticresources resource MW", "ContentAsset contentassets asset MW",
			"Certificate certs crt MW", "Scontrol scontrols scf MWD",
			"CustomObject objects object W", "ArticleType objects object D",
			"CustomField objects - C CustomObject fields", "Index objects - C CustomObject indexes",
			"BusinessProcess objects - CW CustomObject businessProcesses",
			"CompactLayout objects - CW CustomObject compactLayouts", "RecordType objects - CW CustomObject recordTypes",
			"WebLink objects - CW CustomObject webLinks", "ValidationRule objects - CW CustomObject validationRules",
			"SharingReason objects - CW CustomObject sharingReasons", "ListView objects - CW CustomObject listViews",
			"FieldSet objects - CW CustomObject fieldSets", "ActionOverride objects - C CustomObject actionOverrides",
			"SearchLayouts objects - C CustomObject searchLayouts",
			"SharingRecalculation objects - C CustomObject sharingRecalculations",
			"CustomLabels labels labels WE", "CustomLabel labels - CW CustomLabels labels",
			"Workflow workflows workflow WE", "WorkflowAlert workflows - CW Workflow alerts",
			"WorkflowFieldUpdate workflows - CW Workflow fieldUpdates",
			"WorkflowFlowAction workflows - CW Workflow flowActions",
			"WorkflowKnowledgePublish workflows - CW Workflow knowledgePublishes",
			"WorkflowOutboundMessage workflows - CW Workflow outboundMessages",
			"WorkflowRule workflows - CW Workflow rules", "WorkflowSend workflows - CW Workflow send",
			"WorkflowTask workflows - CW Workflow tasks", "SharingRules sharingRules sharingRules WE",
			"SharingCriteriaRule sharingRules - CW SharingRules sharingCriteriaRules",
			"SharingOwnerRule sharingRules - CW SharingRules sharingOwnerRules",
			"SharingTerritoryRule sharingRules - CW SharingRules sharingTerritoryRules",
			"SharingGuestRule sharingRules - CW SharingRules sharingGuestRules",
			"AssignmentRules assignmentRules assignmentRules WE",
			"AssignmentRule assignmentRules - C AssignmentRules assignmentRule",
			"AutoResponseRules autoResponseRules autoResponseRules WE",
			"AutoResponseRule autoResponseRules - C AutoResponseRules autoResponseRule",
			"EscalationRules escalationRules escalationRules WE",
			"EscalationRule escalationRules - C EscalationRules escalationRule",
			"MatchingRules matchingRules matchingRule WE", "MatchingRule matchingRules - C MatchingRules matchingRules",
			"ManagedTopics managedTopics managedTopics W", "ManagedTopic managedTopics - C ManagedTopics managedTopic",
			"Bot bots bot W", "BotVersion bots - C Bot botVersions",
			"Report reports report F", "ReportFolder reports - O Report", "Dashboard dashboards dashboard F",
			"DashboardFolder dashboards - O Dashboard", "Document documents - MF", "DocumentFolder documents - O Document",
			"EmailTemplate email email MF", "EmailFolder email - O EmailTemplate",
			"EmailTemplateFolder email - OD EmailTemplate",
			"CustomObjectTranslation objectTranslations objectTranslation W", "Translations translations translation W",
			"CustomApplication applications app W", "CustomTab tabs tab W", "Layout layouts layout W",
			"FlexiPage flexipages flexipage W", "Flow flows flow W", "FlowDefinition flowDefinitions flowDefinition WD",
			"PermissionSet permissionsets permissionset W", "PermissionSetGroup permissionsetgroups permissionsetgroup W",
			"MutingPermissionSet mutingpermissionsets mutingpermissionset W", "Profile profiles profile W",
			"Role roles role W", "Group groups group W", "Queue queues queue W", "ReportType reportTypes reportType W",
			"RemoteSiteSetting remoteSiteSettings remoteSite W", "NamedCredential namedCredentials namedCredential W",
			"ConnectedApp connectedApps connectedApp W", "CustomMetadata customMetadata md W",
			"CustomPermission customPermissions customPermission W", "CustomSite sites site W",
			"Community communities community W", "Network networks network W", "QuickAction quickActions quickAction W",
			"HomePageComponent homePageComponents homePageComponent W", "HomePageLayout homePageLayouts homePageLayout W",
			"GlobalValueSet globalValueSets globalValueSet W", "StandardValueSet standardValueSets standardValueSet -",
			"GlobalPicklist globalPicklists globalPicklist D", "GlobalPicklistValue globalPicklists - D",
			"Picklist objects - D", "AssistantRecommendationType assistantRecommendationTypes assistantRecommendationType D",
			"ApprovalProcess approvalProcesses approvalProcess W", "CustomPageWebLink weblinks weblink W",
			"Letterhead letterhead letter W", "AuthProvider authproviders authprovider W",
			"CallCenter callCenters callCenter W", "Territory territories territory W",
			"DuplicateRule duplicateRules duplicateRule W", "EmbeddedServiceConfig EmbeddedServiceConfig EmbeddedServiceConfig W",
			"LightningExperienceTheme lightningExperienceThemes lightningExperienceTheme W",
			"CspTrustedSite cspTrustedSites cspTrustedSite W", "CorsWhitelistOrigin corsWhitelistOrigins corsWhitelistOrigin W",
			"ExternalDataSource dataSources dataSource W", "SamlSsoConfig samlssoconfigs samlssoconfig W",
			"SiteDotCom siteDotComSites site MW", "Portal portals portal W", "PostTemplate postTemplates postTemplate W",
			"CustomNotificationType notificationtypes notiftype W", "Prompt prompts prompt W",
			"Settings settings settings SW", "Metadata - - D", "MetadataWithContent - - D", "Folder - - D",
			"FolderShare - - D", "Package - - D");

	private static final String LOG_EVENTS = String.join("\n",
			"EXECUTION_STARTED|Apex Code|ERROR|A transaction starts", "EXECUTION_FINISHED|Apex Code|ERROR|A transaction ends",
			"CODE_UNIT_STARTED|Apex Code|ERROR|A unit of code such as a trigger or web service starts",
			"CODE_UNIT_FINISHED|Apex Code|ERROR|A unit of code ends", "USER_DEBUG|Apex Code|DEBUG|A System.debug call",
			"METHOD_ENTRY|Apex Code|FINE|A method is entered", "METHOD_EXIT|Apex Code|FINE|A method is left",
			"CONSTRUCTOR_ENTRY|Apex Code|FINE|A constructor is entered", "CONSTRUCTOR_EXIT|Apex Code|FINE|A constructor is left",
			"STATEMENT_EXECUTE|Apex Code|FINER|A statement runs", "VARIABLE_ASSIGNMENT|Apex Code|FINEST|A variable is assigned",
			"VARIABLE_SCOPE_BEGIN|Apex Code|FINEST|A variable is declared", "VARIABLE_SCOPE_END|Apex Code|FINEST|A variable scope ends",
			"HEAP_ALLOCATE|Apex Code|FINER|Heap is allocated", "SYSTEM_METHOD_ENTRY|Apex Code|DEBUG|A system method is entered",
			"SYSTEM_METHOD_EXIT|Apex Code|DEBUG|A system method is left", "EXCEPTION_THROWN|Apex Code|INFO|An exception is thrown",
			"FATAL_ERROR|Apex Code|ERROR|An unhandled exception ends the transaction",
			"LIMIT_USAGE_FOR_NS|Apex Profiling|FINEST|Limit usage of a namespace",
			"CUMULATIVE_LIMIT_USAGE|Apex Profiling|INFO|Start of the cumulative limit usage",
			"CUMULATIVE_LIMIT_USAGE_END|Apex Profiling|INFO|End of the cumulative limit usage",
			"SOQL_EXECUTE_BEGIN|Database|INFO|A SOQL query starts", "SOQL_EXECUTE_END|Database|INFO|A SOQL query ends",
			"SOSL_EXECUTE_BEGIN|Database|INFO|A SOSL query starts", "SOSL_EXECUTE_END|Database|INFO|A SOSL query ends",
			"DML_BEGIN|Database|INFO|A DML operation starts", "DML_END|Database|INFO|A DML operation ends",
			"CALLOUT_REQUEST|Callout|INFO|An HTTP request is sent", "CALLOUT_RESPONSE|Callout|INFO|An HTTP response arrives",
			"VALIDATION_RULE|Validation|INFO|A validation rule is evaluated", "VALIDATION_PASS|Validation|INFO|A record passes validation",
			"VALIDATION_FAIL|Validation|INFO|A record fails validation", "VALIDATION_FORMULA|Validation|INFO|A validation formula and its values",
			"WF_RULE_EVAL_BEGIN|Workflow|INFO|Workflow rules are evaluated", "WF_CRITERIA_BEGIN|Workflow|INFO|A workflow rule's criteria are evaluated",
			"WF_FIELD_UPDATE|Workflow|INFO|A workflow field update runs", "FLOW_START_INTERVIEW_BEGIN|Workflow|INFO|A flow interview starts",
			"FLOW_ELEMENT_BEGIN|Workflow|FINER|A flow element starts", "VF_PAGE_MESSAGE|Visualforce|INFO|A Visualforce page message",
			"VF_SERIALIZE_VIEWSTATE_BEGIN|Visualforce|INFO|The view state is serialized",
			"NAMED_CREDENTIAL_REQUEST|Callout|INFO|A named credential request is sent",
			"ENTERING_MANAGED_PKG|Apex Code|INFO|Code of a managed package starts running");

	private static final Set<String> TOOLING_OBJECTS = set("ApexCodeCoverage ApexCodeCoverageAggregate "
			+ "ApexExecutionOverlayAction ApexExecutionOverlayResult ApexOrgWideCoverage ApexTestSuite CompactLayout "
			+ "CustomField CustomObject CustomTab DebugLevel FlexiPage Flow FlowDefinition HeapDump Layout "
			+ "LightningComponentResource MetadataComponentDependency MetadataContainer Profile QuickActionDefinition "
			+ "SOQLResult SymbolTable TraceFlag ValidationRule WebLink WorkflowAlert WorkflowFieldUpdate WorkflowRule");

	private static final Set<String> METADATA_OBJECTS = set("ApexClass ApexComponent ApexLog ApexPage ApexTrigger "
			+ "AsyncApexJob AuraDefinition AuraDefinitionBundle BrandTemplate BusinessProcess CronJobDetail CronTrigger "
			+ "CustomPermission Dashboard EmailServicesFunction EmailTemplate EntityDefinition FieldDefinition "
			+ "FieldPermissions FlowDefinitionView Folder Group GroupMember ListView NamedCredential ObjectPermissions "
			+ "Organization PermissionSet PermissionSetAssignment PermissionSetGroup Profile RecordType Report "
			+ "SetupAuditTrail SetupEntityAccess StaticResource UserRole");

	private static final Set<String> NO_QUERY_MORE_OBJECTS = set("ContentDocumentLink ContentFolderItem "
			+ "ContentFolderMember DataStatistics EntityDefinition EntityParticle FieldDefinition FlexQueueItem "
			+ "OwnerChangeOptionInfo PicklistValueInfo RelationshipDomain RelationshipInfo SearchLayout "
			+ "UserEntityAccess UserFieldAccess UserRecordAccess");

	private static final Set<String> BUSINESS_OBJECTS = set("Account Asset Campaign CampaignMember Case Contact "
			+ "ContentVersion Contract ContractLineItem Entitlement Event Idea Individual Lead Location Opportunity "
			+ "OpportunityLineItem Order OrderItem Pricebook2 PricebookEntry Product2 Quote QuoteLineItem "
			+ "ServiceContract Solution Task User WorkOrder WorkOrderLineItem");

	private volatile Map<String, MetadataTypeInfo> types;
	private Map<String, LogEventTypeInfo> logEventTypes;

	/** Builds the tables once; every lookup calls it. */
	public synchronized void init() {
		if (types != null) {
			return;
		}
		Map<String, MetadataTypeInfo> map = new LinkedHashMap<>();
		for (String row : TYPES.split("\n")) {
			String[] c = (row + " - -").split(" ");
			map.put(c[0], new MetadataTypeInfo(c[0], val(c[1]), val(c[2]), c[3].replace("-", ""), val(c[4]), val(c[5])));
		}
		for (MetadataType t : MetadataType.values()) {
			map.computeIfAbsent(t.name(), SfdcRefData::derive);
		}
		map.values().forEach(i -> {
			if (i.getParentName() != null) {
				map.get(i.getParentName()).getChildren().add(i);
			}
		});
		Map<String, LogEventTypeInfo> events = new TreeMap<>();
		for (String row : LOG_EVENTS.split("\n")) {
			String[] c = row.split("\\|");
			events.put(c[0], new LogEventTypeInfo(c[0], c[1], c[2], c[3]));
		}
		logEventTypes = events;
		types = map;
	}

	private static MetadataTypeInfo derive(String name) {
		if (name.endsWith("Settings")) {
			return new MetadataTypeInfo(name, "settings", "settings", "SW", null, null);
		}
		String single = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		String plural = single.endsWith("s") ? single + "es"
				: single.matches(".*[^aeiou]y") ? single.substring(0, single.length() - 1) + "ies" : single + "s";
		boolean content = false;
		try {
			content = com.sforce.soap.metadata.MetadataWithContent.class
					.isAssignableFrom(Class.forName("com.sforce.soap.metadata." + name));
		} catch (ClassNotFoundException e) {
			// not in the metadata API jar: no content file
		}
		return new MetadataTypeInfo(name, plural, single, content ? "MW" : "W", null, null);
	}

	private static String val(String s) {
		return "-".equals(s) ? null : s;
	}

	private static Set<String> set(String names) {
		Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		set.addAll(List.of(names.split(" ")));
		return set;
	}

	public MetadataTypeInfo getMetadataType(String name) {
		init();
		return name == null ? null : types.get(name);
	}

	public Collection<MetadataTypeInfo> getMetadataTypeInfos() {
		init();
		return new ArrayList<>(types.values());
	}

	/**
	 * The type whose components a directory of a metadata folder holds, e.g. "classes" gives
	 * ApexClass; null for any other path.
	 */
	public MetadataType getMetadataTypeByFolder(String folder) {
		init();
		for (MetadataTypeInfo i : types.values()) {
			if (i.getFolder() != null && i.getFolder().equals(folder) && i.getParentName() == null
					&& i.getFolderedTypeName() == null && !i.is('D')) {
				return MetadataType.valueOf(i.getName());
			}
		}
		return null;
	}

	public Map<String, LogEventTypeInfo> getLogEventTypes() {
		init();
		return logEventTypes;
	}

	public LogEventTypeInfo getLogEventTypeInfo(String type) {
		return getLogEventTypes().get(type);
	}

	public boolean isToolingObject(String name) {
		return TOOLING_OBJECTS.contains(name);
	}

	/** Setup objects that describe the org's configuration rather than business data. */
	public boolean isMetadataObject(String name) {
		return METADATA_OBJECTS.contains(name);
	}

	public boolean isNoQueryMoreObject(String name) {
		return NO_QUERY_MORE_OBJECTS.contains(name);
	}

	/** Standard objects that take object permissions. */
	public boolean isAccessEnabledObject(String name) {
		return BUSINESS_OBJECTS.contains(name);
	}

	public boolean canCreateCustomField(String name) {
		return BUSINESS_OBJECTS.contains(name);
	}
}
