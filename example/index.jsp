<%@ taglib uri="urn:com.cj.content" prefix="cj" %>
<%-- The include driven by ?file= comes first: an error must come before anything is flushed. --%>
<cj:includeFile file="${param.file}" cond="${param.file != null}"/>
<cj:includeFile file="hello.txt" flush="true"/>
<cj:includeFile file="greeting.jsp"/>
