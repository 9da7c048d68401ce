// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.raldefen.common.sfdc.SfdcRefData;

/** The metadata API types; their directories, suffixes and relations come from SfdcRefData. */
public enum MetadataType {
	AIReplyRecommendationsSettings, AIScoringModelDefVersion, AIScoringModelDefinition, AccountInsightsSettings,
	AccountIntelligenceSettings, AccountRelationshipShareRule, AccountSettings, AccountingFieldMapping,
	AccountingSettings, ActionLauncherItemDef, ActionLinkGroupTemplate, ActionOverride, ActionPlanTemplate,
	ActionableListDefinition, ActionsSettings, ActivitiesSettings, AddressSettings, Ai4mSettings, AnalyticSnapshot,
	AnalyticsSettings, AnimationRule, ApexClass, ApexComponent, ApexEmailNotifications, ApexPage, ApexSettings,
	ApexTestSuite, ApexTrigger, AppAnalyticsSettings, AppExperienceSettings, AppMenu, AppointmentAssignmentPolicy,
	AppointmentSchedulingPolicy, ApprovalProcess, ArchiveSettings, ArticleType, AssessmentConfiguration, AssignmentRule,
	AssignmentRules, AssistantRecommendationType, AssociationEngineSettings, Audience, AuraDefinitionBundle,
	AuthProvider, AutoResponseRule, AutoResponseRules, AutomatedContactsSettings, BlacklistedConsumer,
	BlockchainSettings, Bot, BotBlock, BotBlockVersion, BotSettings, BotTemplate, BotVersion, BranchManagementSettings,
	BrandingSet, BriefcaseDefinition, BusinessHoursEntry, BusinessHoursSettings, BusinessProcess, BusinessProcessGroup,
	CMSConnectSource, CallCenter, CallCenterRoutingMap, CallCoachingMediaProvider, CallCtrAgentFavTrfrDest,
	CampaignInfluenceModel, CampaignSettings, CanvasMetadata, CareBenefitVerifySettings, CareLimitType,
	CareProviderSearchConfig, CareRequestConfiguration, CareSystemFieldMapping, CaseSettings, CaseSubjectParticle,
	Certificate, ChannelLayout, ChannelObjectLinkingRule, ChatterAnswersSettings, ChatterEmailsMDSettings,
	ChatterExtension, ChatterSettings, ClaimMgmtFoundationEnabledSettings, CleanDataService, CodeBuilderSettings,
	CollectionsDashboardSettings, CommandAction, CommerceSettings, CommunitiesSettings, Community,
	CommunityTemplateDefinition, CommunityThemeDefinition, CompactLayout, CompanySettings, ConnectedApp,
	ConnectedAppSettings, ContentAsset, ContentSettings, ContractSettings, ConversationVendorInfo,
	ConversationalIntelligenceSettings, CorsWhitelistOrigin, CspTrustedSite, CurrencySettings,
	CustomAddressFieldSettings, CustomApplication, CustomApplicationComponent, CustomFeedFilter, CustomField,
	CustomHelpMenuSection, CustomIndex, CustomLabel, CustomLabels, CustomMetadata, CustomNotificationType, CustomObject,
	CustomObjectTranslation, CustomPageWebLink, CustomPermission, CustomSite, CustomTab, CustomValue,
	CustomerDataPlatformSettings, CustomizablePropensityScoringSettings, Dashboard, DashboardFolder, DataCategoryGroup,
	DataDotComSettings, DataImportManagementSettings, DataWeaveResource, DelegateGroup, DeploymentSettings,
	DevHubSettings, DigitalExperience, DigitalExperienceBundle, DiscoveryAIModel, DiscoveryGoal, DiscoverySettings,
	DiscoveryStory, Document, DocumentChecklistSettings, DocumentFolder, DocumentType, DuplicateRule,
	DynamicFormsSettings, EACSettings, EclairGeoData, EinsteinAgentSettings, EinsteinAssistantSettings,
	EinsteinDealInsightsSettings, EinsteinDocumentCaptureSettings, EmailAdministrationSettings, EmailFolder,
	EmailIntegrationSettings, EmailServicesFunction, EmailTemplate, EmailTemplateFolder, EmailTemplateSettings,
	EmbeddedServiceBranding, EmbeddedServiceConfig, EmbeddedServiceFlowConfig, EmbeddedServiceLiveAgent,
	EmbeddedServiceMenuSettings, EmployeeDataSyncProfile, EmployeeFieldAccessSettings, EmployeeUserSettings,
	EncryptionKeySettings, EnhancedNotesSettings, EntitlementProcess, EntitlementSettings, EntitlementTemplate,
	EntityImplements, EscalationRule, EscalationRules, EssentialsSettings, EventRelayConfig, EventSettings,
	ExperienceBundle, ExperienceBundleSettings, ExperiencePropertyTypeBundle, ExternalClientAppSettings,
	ExternalCredential, ExternalDataSource, ExternalDataSrcDescriptor, ExternalServiceRegistration,
	FieldRestrictionRule, FieldServiceMobileExtension, FieldServiceSettings, FieldSet,
	FileUploadAndDownloadSecuritySettings, FilesConnectSettings, FlexiPage, Flow, FlowCategory, FlowDefinition,
	FlowSettings, FlowTest, Folder, FolderShare, ForecastingFilter, ForecastingFilterCondition,
	ForecastingObjectListSettings, ForecastingSettings, ForecastingSourceDefinition, ForecastingType,
	ForecastingTypeSource, FormulaSettings, GatewayProviderPaymentMethodType, GlobalPicklist, GlobalPicklistValue,
	GlobalValueSet, GlobalValueSetTranslation, GoogleAppsSettings, Group, HighVelocitySalesSettings, HomePageComponent,
	HomePageLayout, IPAddressRange, IdeasSettings, IdentityProviderSettings, IdentityVerificationProcDef,
	IdentityVerificationProcDtl, IdentityVerificationProcFld, IframeWhiteListUrlSettings, InboundCertificate,
	InboundNetworkConnection, IncidentMgmtSettings, IncludeEstTaxInQuoteSettings, Index, IndustriesAutomotiveSettings,
	IndustriesEinsteinFeatureSettings, IndustriesLoyaltySettings, IndustriesManufacturingSettings, IndustriesSettings,
	InstalledPackage, InterestTaggingSettings, InvLatePymntRiskCalcSettings, InventorySettings, InvocableActionSettings,
	IoTSettings, KeywordList, KnowledgeSettings, LanguageSettings, Layout, LeadConfigSettings, LeadConvertSettings,
	Letterhead, LicenseDefinition, LicensingSettings, LightningBolt, LightningComponentBundle,
	LightningExperienceSettings, LightningExperienceTheme, LightningMessageChannel, LightningOnboardingConfig, ListView,
	LiveAgentSettings, LiveChatAgentConfig, LiveChatButton, LiveChatDeployment, LiveChatSensitiveDataRule,
	LiveMessageSettings, MacroSettings, MailMergeSettings, ManagedContentType, ManagedTopic, ManagedTopics,
	MapsAndLocationSettings, MatchingRule, MatchingRules, MediaAdSalesSettings, MeetingsSettings, MessagingChannel,
	Metadata, MetadataWithContent, MfgServiceConsoleSettings, MilestoneType, MlDomain, MobSecurityCertPinConfig,
	MobileApplicationDetail, MobileSecurityAssignment, MobileSecurityPolicy, MobileSettings, ModerationRule,
	MutingPermissionSet, MyDomainDiscoverableLogin, MyDomainSettings, NameSettings, NamedCredential, NavigationMenu,
	Network, NetworkBranding, NotificationTypeConfig, NotificationsSettings, OauthCustomScope, OauthOidcSettings,
	ObjectLinkingSettings, OmniChannelPricingSettings, OmniChannelSettings, OmniDataTransform, OmniIntegrationProcedure,
	OmniScript, OmniSupervisorConfig, OmniUiCard, OnlineSalesSettings, OpportunityInsightsSettings,
	OpportunityScoreSettings, OpportunitySettings, Orchestration, OrchestrationContext, OrderManagementSettings,
	OrderSettings, OrgSettings, OutboundNetworkConnection, Package, PardotEinsteinSettings, PardotSettings,
	ParticipantRole, PartyDataModelSettings, PathAssistant, PathAssistantSettings, PaymentGatewayProvider,
	PaymentsManagementEnabledSettings, PaymentsSettings, PermissionSet, PermissionSetGroup,
	PermissionSetLicenseDefinition, PersonAccountOwnerPowerUser, Picklist, PicklistSettings, PicklistValue,
	PipelineInspMetricConfig, PlatformCachePartition, PlatformEncryptionSettings, PlatformEventChannel,
	PlatformEventChannelMember, PlatformEventSettings, PlatformEventSubscriberConfig, PlatformSlackSettings, Portal,
	PortalDelegablePermissionSet, PortalsSettings, PostTemplate, PredictionBuilderSettings, PresenceDeclineReason,
	PresenceUserConfig, PriceRule, PrivacySettings, ProcessFlowMigration, ProductAttrDisplayConfig, ProductAttributeSet,
	ProductSettings, ProductSpecificationRecType, ProductSpecificationType, Profile, ProfilePasswordPolicy,
	ProfileSessionSetting, Prompt, Queue, QueueRoutingConfig, QuickAction, QuickTextSettings, QuoteSettings,
	RealTimeEventSettings, RecAlrtDataSrcExpSetDef, RecommendationBuilderSettings, RecommendationStrategy,
	RecordActionDeployment, RecordAlertCategory, RecordAlertDataSource, RecordAlertTemplate, RecordPageSettings,
	RecordType, RedirectWhitelistUrl, ReferencedDashboard, RegisteredExternalService, RelatedRecordAssocCriteria,
	RelationshipGraphDefinition, RemoteSiteSetting, Report, ReportFolder, ReportType, RestrictionRule,
	RetailExecutionSettings, Role, RoleOrTerritory, SalesWorkQueueSettings, SamlSsoConfig, SandboxSettings,
	SchedulingObjective, SchedulingRule, SchemaSettings, Scontrol, SearchCriteriaConfiguration, SearchCustomization,
	SearchLayouts, SearchSettings, SecuritySettings, ServiceAISetupDefinition, ServiceAISetupField, ServiceChannel,
	ServiceCloudVoiceSettings, ServicePresenceStatus, ServiceSetupAssistantSettings, Settings, SharingBaseRule,
	SharingCriteriaRule, SharingGuestRule, SharingOwnerRule, SharingReason, SharingRecalculation, SharingRules,
	SharingSet, SharingSettings, SharingTerritoryRule, SiteDotCom, SiteSettings, Skill, SkillType,
	SocialCustomerServiceSettings, SocialProfileSettings, SourceTrackingSettings, StandardValue, StandardValueSet,
	StandardValueSetTranslation, StaticResource, SubscriptionManagementSettings, SurveySettings, SvcCatalogCategory,
	SvcCatalogFulfillmentFlow, SynonymDictionary, SystemNotificationSettings, Territory, Territory2, Territory2Model,
	Territory2Rule, Territory2Settings, Territory2Type, TimeSheetTemplate, TimelineObjectDefinition, TopicsForObjects,
	TrailheadSettings, TransactionSecurityPolicy, Translations, TrialOrgSettings, UIObjectRelationConfig, UiPlugin,
	UserAuthCertificate, UserCriteria, UserEngagementSettings, UserInterfaceSettings, UserManagementSettings,
	UserProfileSearchScope, UserProvisioningConfig, ValidationRule, VirtualVisitConfig, VoiceSettings,
	WarrantyLifecycleMgmtSettings, WaveApplication, WaveComponent, WaveDashboard, WaveDataflow, WaveDataset, WaveLens,
	WaveRecipe, WaveTemplateBundle, WaveXmd, Web3Settings, WebLink, WebStoreBundle, WebStoreTemplate, WebToXSettings,
	WorkDotComSettings, Workflow, WorkflowAction, WorkflowAlert, WorkflowFieldUpdate, WorkflowFlowAction,
	WorkflowKnowledgePublish, WorkflowOutboundMessage, WorkflowRule, WorkflowSend, WorkflowTask,
	WorkforceEngagementSettings;

	private static final Set<String> names = Arrays.stream(values()).map(Enum::name).collect(Collectors.toSet());

	public static boolean isValid(String name) {
		return name != null && names.contains(name);
	}

	public MetadataTypeInfo getInfo() {
		return SfdcRefData.INSTANCE.getMetadataType(name());
	}

	/** The directory of the type's files in a metadata folder, e.g. "classes". */
	public String getFolder() {
		return getInfo().getFolder();
	}

	public MetadataType getParent() {
		return of(getInfo().getParentName());
	}

	public List<MetadataType> getChildren() {
		List<MetadataType> list = new ArrayList<>();
		getInfo().getChildren().forEach(c -> list.add(valueOf(c.getName())));
		return list;
	}

	public boolean isChild() {
		return getInfo().getParentName() != null;
	}

	/** For a folder type, e.g. ReportFolder, the type it holds, e.g. Report. */
	public MetadataType getFolderedType() {
		return of(getInfo().getFolderedTypeName());
	}

	/** For a type kept in folders, e.g. Report, its folder type, e.g. ReportFolder. */
	public MetadataType getFolderType() {
		for (MetadataType t : values()) {
			if (t.getFolderedType() == this) {
				return t;
			}
		}
		return null;
	}

	public boolean isFolderType() {
		return getFolderedType() != null;
	}

	public boolean isFolderedType() {
		return getInfo().isInFolders();
	}

	public boolean isHasMetaXml() {
		return getInfo().isHasMetaXml();
	}

	public boolean isSettingsBased() {
		return getInfo().is('S');
	}

	public boolean isSupportsWildcards() {
		return getInfo().is('W');
	}

	public boolean isDeprecated() {
		return getInfo().is('D');
	}

	public boolean isEmptyParentType() {
		return getInfo().is('E');
	}

	public boolean isBundle() {
		return getInfo().is('B');
	}

	public boolean isAura() {
		return this == AuraDefinitionBundle;
	}

	public boolean isDashboard() {
		return this == Dashboard;
	}

	public boolean isReport() {
		return this == Report;
	}

	public boolean isEmailTemplate() {
		return this == EmailTemplate;
	}

	public boolean isDocument() {
		return this == Document;
	}

	public boolean isLayout() {
		return this == Layout;
	}

	private static MetadataType of(String name) {
		return name == null ? null : valueOf(name);
	}
}
