<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="greeting" select="'hello'"/>
    <xsl:template match="/in">
        <out greeting="{$greeting}"><xsl:value-of select="."/></out>
    </xsl:template>
</xsl:stylesheet>
