Id rootId = '${Id}';
for (Integer i = 0; i < 50; i++) {
	${Object} rec = [SELECT Id, ${ParentField} FROM ${Object} WHERE Id = :rootId];
	if (rec.${ParentField} == null || rec.${ParentField} == rec.Id) {
		break;
	}
	rootId = rec.${ParentField};
}
System.debug('parentId=, id=' + rootId);

Set<Id> seen = new Set<Id>{ rootId };
Set<Id> levelIds = new Set<Id>{ rootId };
while (!levelIds.isEmpty() && Limits.getQueries() < Limits.getLimitQueries()) {
	Set<Id> nextIds = new Set<Id>();
	for (${Object} rec : [SELECT Id, ${ParentField} FROM ${Object} WHERE ${ParentField} IN :levelIds]) {
		if (seen.add(rec.Id)) {
			System.debug('parentId=' + rec.${ParentField} + ', id=' + rec.Id);
			nextIds.add(rec.Id);
		}
	}
	levelIds = nextIds;
}
