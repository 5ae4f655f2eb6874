package rest;

import bean.Consumo;
import bean.ConsumoItens;
import bean.Filial;
import bean.Identificacao;
import bean.ProdComp;
import bean.Produto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.RollbackException;

import org.hibernate.Session;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring repository bean; apart from the entityManager field it keeps no state
 * between calls, and every result is read fresh from the database on each call.
 */
@Repository
public class EnvioService {

	/* Variável responsável por gerenciar uma transação e persistir/recuperar objetos do banco de dados */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Classifies a barcode by how many active employees (DTTERMINO null) carry it within the
	 * sector named by PARAMETRO.CODSETORVEND: 1 for none, 2 for exactly one, 3 for several, 99
	 * when the query fails. REQUIRES_NEW makes Spring open a separate transaction for the call and
	 * the noRollbackFor list keeps those exception types from marking it for rollback; the JDBC
	 * work itself runs on the connection taken below.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public Integer  autorizarCodBarraFunc(String codbarra) {
		try {
        	// Creates a fresh EntityManager only to unwrap its Hibernate Session and reach the
        	// SessionFactoryImplementor's ConnectionProvider; the Connection obtained belongs to
        	// this method and is closed by fechaObjetosBanco in the finally block. The same three
        	// steps open the other public query and update methods.
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT COUNT(*) AS QT  \n");
				sql.append("  FROM EMPREGADO, PARAMETRO \n");
				sql.append(" WHERE EMPREGADO.CODSETOR = PARAMETRO.CODSETORVEND \n");
				sql.append("   AND CODBARRA = ? \n");
				sql.append("   AND DTTERMINO IS NULL  \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				// The barcode arrives as text but is bound as NUMERIC, so the driver converts it;
				// text the driver cannot convert makes the binding fail instead of counting zero
				// rows.
				stmt.setObject(1, codbarra, Types.NUMERIC);
				rs = stmt.executeQuery();
				int qt = 0;
				// COUNT(*) yields one row even when nothing matches, so qt ends up holding the
				// count; the zero default matters only if no row comes back.
				if(rs.next()){
					qt = rs.getInt("QT");
				}
				if(qt == 0 ){
					return 1; //RETORNO 1 = CODIGO DE BARRAS NÃO CADASTRADO
				}else if (qt == 1 ){
					return 2; //RETORNO 2 = USUARIO AUTORIZADO
				}else if (qt > 1 ){
					return 3; //USUARIO TEM MAIS DE UM REGISTRO
				}

			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			// Any SQLException raised while getting the connection, preparing or reading the count
			// lands here and is reported to the caller as 99.
			e.printStackTrace();
			return 99; //ERRO QUE NÃO FOI PREVISTO
		}
		return 0;
	}

	/**
	 * Loads an active employee with the given barcode together with a FILIAL row, or returns null
	 * when none matches or the query fails. When several employees share the barcode (the case
	 * autorizarCodBarraFunc reports as 3) only the first row returned is used, in whatever order
	 * the database yields it.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public Identificacao retornarUsuario(String codbarra) {
		Identificacao id = null;
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT EMPREGADO.CODFUNC, EMPREGADO.NOME, FILIAL.CODFILIAL, FILIAL.FILIAL,  EMPREGADO.CODFILIAL AS FILIALFUNC \n");
				sql.append("FROM EMPREGADO, FILIAL \n");
				// DECODE maps a null EMPREGADO.CODFILIAL to '01' so an employee without a branch
				// of their own still joins a FILIAL row; a non-null code joins its own row.
				sql.append("WHERE DECODE(EMPREGADO.CODFILIAL, NULL, '01', EMPREGADO.CODFILIAL) = FILIAL.CODFILIAL \n");		
				sql.append("AND EMPREGADO.CODBARRA = ? \n");
				sql.append("AND DTTERMINO IS NULL \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setObject(1, codbarra, Types.NUMERIC);
				rs = stmt.executeQuery();
				if(rs.next()){
					id = new Identificacao();
					id.setCodfunc(rs.getLong("CODFUNC"));
					id.setNome(rs.getString("NOME"));
					// empresa is branch code, a hyphen and branch name from the joined FILIAL row,
					// so CODFILIAL "3" and FILIAL "Centro" give "3-Centro".
					String empresa = rs.getString("CODFILIAL")+"-"+rs.getString("FILIAL");
					id.setEmpresa(empresa);
					// codfilial comes from the employee's own column (FILIALFUNC), not from the
					// join, so for an employee with no CODFILIAL it stays null while empresa shows
					// the '01' row.
					id.setCodfilial(rs.getString("FILIALFUNC"));
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return id;
	}

	/**
	 * Lists FILIAL rows ordered by CODFILIAL, restricted to the branches LIBACESSOFILIAL grants to
	 * codfunc; when the employee has no grant rows the WHERE clause is left out and every branch
	 * is returned. A failed query gives an empty list.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public List<Filial> retornarFiliais(String codfunc) {
		List<Filial> filiais = new ArrayList<Filial>();
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				// The grant lookup runs on this method's connection before the main query is
				// built, because its result decides whether a WHERE clause is appended at all.
				String filiaisLibacesso = filiaisLibacesso(codfunc,con);
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT CODFILIAL, FILIAL  \n");
				sql.append("FROM FILIAL \n");
				if(filiaisLibacesso != null && !filiaisLibacesso.equals("")){
					// Drops the trailing comma the helper leaves after the last code, so "2,5,"
					// becomes "2,5", which is then pasted into the IN list.
					filiaisLibacesso = filiaisLibacesso.substring(0, filiaisLibacesso.lastIndexOf(","));
					sql.append("WHERE CODFILIAL IN ("+filiaisLibacesso+") \n");
				}
				sql.append("ORDER BY CODFILIAL ");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				while (rs.next()) {
					Filial f = new Filial();
					f.setCodfilial(rs.getString("CODFILIAL"));
					f.setFilial(rs.getString("FILIAL"));
					filiais.add(f);
				}
				// Returning inside the try still runs the finally block, so the statement and
				// connection are closed before the list reaches the caller.
				return filiais;
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached only after an SQLException; whatever was already added to filiais is discarded
		// in favour of an empty list.
		return new ArrayList<Filial>();
	}

	/**
	 * Concatenates each CODFILIAL granted to codfunc in LIBACESSOFILIAL, each followed by a comma
	 * ("2,5,"), or returns "" when there are none; callers must strip the last comma before use.
	 * Runs on the caller's connection and lets SQLException propagate to it.
	 */
	private String filiaisLibacesso(String codfunc, Connection con) throws SQLException {
		String filiais = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT CODFILIAL FROM LIBACESSOFILIAL WHERE CODFUNC = ? \n");
			System.out.println(sql.toString());
			stmt = con.prepareStatement(sql.toString());
			stmt.setObject(1, codfunc, Types.NUMERIC);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String fil = rs.getString("CODFILIAL");
				filiais = filiais + fil +",";
			}
		}finally{
    		// Passing null for the connection closes only this helper's result set and statement,
    		// leaving the caller's connection open for its remaining queries.
    		fechaObjetosBanco(null, rs, stmt);
		}
		return filiais;
	}

	/**
	 * Inserts one CONSUMO row with CODCONSUMO from CONSUMO_DFSEQ.NEXTVAL, DTMOV from SYSDATE and
	 * CANCELADO 'N', returning the same object it received, or null on failure. The generated
	 * CODCONSUMO is not read back, so the returned object carries whatever codconsumo the caller
	 * set. Auto-commit is left as the connection provides it.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public Consumo inserirConsumo(Consumo consumo) {
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("INSERT INTO CONSUMO(CODCONSUMO, NUMCARTAO, DTMOV, CANCELADO, CODFILIAL,CODFUNC) \n");
				// NUMCARTAO and CODFUNC are written into the SQL text from the getters' string
				// form, while CODFILIAL is bound as the single parameter; a null getter value
				// becomes the literal null in the text.
				sql.append("            VALUES(CONSUMO_DFSEQ.NEXTVAL, "+consumo.getNumcartao()+", SYSDATE, 'N', ?, "+consumo.getCodfunc()+" ) \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setString(1, consumo.getCodfilial());
				stmt.executeUpdate();
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return consumo;
	}
	
	/**
	 * Replaces OBS on the CONSUMOITENS row identified by barcode, CODCONSUMO and SEQ. "OK" only
	 * means no SQLException occurred: an update that matches no row still returns "OK".
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public String atualizarConsumoItens(ConsumoItens itens) {
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("UPDATE CONSUMOITENS SET  \n");
				sql.append("OBS = ? \n");
				sql.append("WHERE CODBARRA = "+itens.getCodbarra()+" \n"); 
				sql.append("AND CODCONSUMO = "+itens.getCodconsumo()+" \n"); 
				sql.append("AND SEQ = "+itens.getSeq()+" \n"); 
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setString(1, itens.getObs());
				stmt.executeUpdate();
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return "ERRO";
		}
		return "OK";
	}
	
	/**
	 * Returns "" when codprod is not a kit, otherwise the result of verificaEmbalagemProdutosKit:
	 * the "|"-joined barcodes of components with no EMBALAGEM row at codfilial, "" if all have
	 * one, or "ERRO". codprod goes through Long.valueOf, so non-numeric text throws
	 * NumberFormatException, which the SQLException handler does not catch.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public String verificaPossuiKit(String codprod, String codfilial) {
		String msg = "";
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				Integer kit = verificaKit(con, Long.valueOf(codprod));
				if(kit != 0){
					msg = verificaEmbalagemProdutosKit(con, Long.valueOf(codprod), codfilial);
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return "ERRO";
		}
		return msg;
	}
	
	/**
	 * Adds an item to an open CONSUMO record in one JDBC transaction, expanding a kit into a
	 * parent row and its component rows; returns the updated item, or null after a rollback.
	 * Example: with live SEQ values up to 4, SEQKIT up to 1 and a two-component kit, the parent
	 * gets SEQ 5 and SEQKIT 2 and the components SEQ 6 and 7, both with SEQKIT 2.
	 */
	@Transactional
	public ConsumoItens inserirItemConsumo(ConsumoItens itens) {
		Connection con = null;
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		con = sessionFactoryImplementor.getConnectionProvider().getConnection();
    		// Auto-commit off groups the item row, the log row and all component rows so they are
    		// committed together at the end or undone together by desfazerTransacao.
    		con.setAutoCommit(false);
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				// seq starts at the highest live SEQ and is incremented once for the item and once
				// more per component, so all rows written by one call get consecutive numbers.
				Integer seq = verificaNumeroSeq(con, itens.getCodconsumo());
				Integer seqkit = 0;
				Double total = 0D;
				Integer kit = verificaKit(con, itens.getCodprod());
				// A non-zero PRODCOMP count marks the product as a kit: it gets the next SEQKIT,
				// its price becomes the rounded sum of its components at this branch, and its
				// quantity is forced to 1 whatever the caller sent.
				if(kit != 0){
					seqkit = verificaNumeroSeqKit(con, itens.getCodconsumo());
					seqkit++;
					total = totalItensKit(con, itens.getCodprod(), itens.getCodfilial());
					itens.setQt(BigDecimal.ONE);
				}
				seq++;
				itens.setSeq(seq);
				if(kit != 0){
					itens.setSeqkit(seqkit);
				}else{
					itens.setSeqkit(0);
				}
				// The component total replaces PUNIT only when it is non-zero; if no component has
				// a matching EMBALAGEM row at the branch, total stays 0 and the caller's PUNIT is
				// kept. Example: components priced 3.50 x 2 and 1.25 x 1 give 7.00 + 1.25 = 8.25.
				if(total != 0 && kit != 0 ){
					itens.setPunit(new BigDecimal(total));
				}
				// The parent or plain item is inserted with CODPRODKIT 0 (iskit false), which is
				// what makes listaItens and totalConsumo treat it as a top-level row; the log row
				// follows for it alone, never for components.
				inserirIt(itens,con, false);
				inserirLogLancEstCom(itens, con);
				if(kit != 0){
					// SEQKIT is read again after the parent insert, so it now includes the
					// parent's own SEQKIT and the components receive that same value.
					seqkit = verificaNumeroSeqKit(con, itens.getCodconsumo());
					List<ProdComp> itensKit = retornarItensKit(con,itens.getCodprod(),itens.getCodfilial());
					// getInt turns a NULL MAX into 0; in that case the components are given SEQKIT
					// 1 rather than 0.
					if (seqkit == 0){
						seqkit = 1;
					}
					// Components come from retornarItensKit, which applies the same filters
					// totalItensKit used, so the rows inserted here are the ones whose prices made
					// up the parent's PUNIT; each carries the kit's CODPROD as CODPRODKIT.
					for (ProdComp prodComp : itensKit) {
						seq++;
						inserirItKit(prodComp,itens.getCodconsumo(),itens.getCodprod(), seq, seqkit,itens.getCodfilial(),itens.getCodfunc(),con);
					}
				}
				con.commit();
			}catch (SQLException e) {
				// On any SQLException the whole insert is rolled back and the exception rethrown,
				// so the outer handler prints it and returns null; the finally block still closes
				// the connection.
				desfazerTransacao(con);
				throw e;
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return itens;
	}
	
	/**
	 * Adds one component row to an existing kit instance (the caller supplies codprodkit and
	 * seqkit) and recomputes the parent's PUNIT as SUM(PUNIT*QT) over that instance's non-excluded
	 * components, all in one JDBC transaction. Example: components totalling 7.00 and 1.25 plus a
	 * new 2.00 x 2 row make the parent's PUNIT 12.25. Returns the item with its new SEQ, or null
	 * after rollback.
	 */
	@Transactional
	public ConsumoItens inserirItemConsumoKit(ConsumoItens itens) {
		Connection con = null;
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		con = sessionFactoryImplementor.getConnectionProvider().getConnection();
    		con.setAutoCommit(false);
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				Integer seq = verificaNumeroSeq(con, itens.getCodconsumo());
				seq++;
				itens.setSeq(seq);
				// iskit true writes the caller's CODPRODKIT, so this row is hidden from listaItens
				// and totalConsumo and counts only toward the kit total.
				inserirIt(itens,con, true);
				// The total is read after the insert so it includes the new row; the read sees the
				// uncommitted insert because it runs on the same connection.
				Double totalkit = retornaTotalKit(itens.getCodprodkit(), itens.getCodconsumo(), itens.getSeqkit(),con);
				updateTotalKit(itens, con, totalkit);
				con.commit();
			}catch (SQLException e) {
				desfazerTransacao(con);
				throw e;
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return itens;
	}

	/**
	 * Inserts one CONSUMOITENS row marked EXCLUIDO 'N'. Numeric fields are pasted into the text in
	 * their string form (a BigDecimal QT of 1 becomes 1, a PUNIT of 8.25 becomes 8.25); CODFILIAL
	 * is bound as a string and CODFUNC as NUMERIC. iskit false writes CODPRODKIT 0, true writes
	 * the item's codprodkit.
	 */
	private void inserirIt(ConsumoItens it, Connection con, boolean iskit )throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO CONSUMOITENS (CODCONSUMO, CODBARRA, CODPROD, QT, PUNIT, SEQ, EXCLUIDO, CODFILIAL, CODPRODKIT, SEQKIT, CODFUNC) \n");
			if(!iskit){
				sql.append("VALUES("+it.getCodconsumo()+", "+it.getCodbarra()+", "+it.getCodprod()+", "+it.getQt()+","+it.getPunit()+", "+it.getSeq()+", 'N', ?, 0, "+it.getSeqkit()+", ?) \n");
			}else{
				sql.append("VALUES("+it.getCodconsumo()+", "+it.getCodbarra()+", "+it.getCodprod()+", "+it.getQt()+","+it.getPunit()+", "+it.getSeq()+", 'N', ?, "+it.getCodprodkit()+", "+it.getSeqkit()+", ?) \n");
			}
			System.out.println(sql.toString());
			stmt = con.prepareStatement(sql.toString());
			stmt.setString(1, it.getCodfilial());
			stmt.setObject(2, it.getCodfunc(), Types.NUMERIC);
			stmt.executeUpdate();
		}finally{
    		fechaObjetosBanco(null, rs, stmt);
		}
	}
	
	/**
	 * Inserts one component row of a kit: QT is the component's quantity per kit from PRODCOMP,
	 * PUNIT its EMBALAGEM price already rounded to two places by the query, and CODPRODKIT plus
	 * SEQKIT tie it to the parent row. seq and seqKit are chosen by inserirItemConsumo.
	 */
	private void inserirItKit(ProdComp it, Long codconsumo, Long codprodkit, Integer seq, Integer seqKit, String codfilial, String codfunc, Connection con) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO CONSUMOITENS (CODCONSUMO, CODBARRA, CODPROD, QT, PUNIT, SEQ, EXCLUIDO, CODFILIAL, CODPRODKIT, SEQKIT, CODFUNC) \n");
			sql.append("     VALUES("+codconsumo+", "+it.getCodbarra()+", "+it.getCodprod()+", "+it.getQt()+", "+it.getPvenda()+", "+seq+", 'N', ?, "+codprodkit+", "+seqKit+", ?) \n");
			System.out.println(sql.toString());
			stmt = con.prepareStatement(sql.toString());
			stmt.setString(1, codfilial);
			stmt.setObject(2, codfunc, Types.NUMERIC);
			stmt.executeUpdate();
		}finally{
    		fechaObjetosBanco(null, rs, stmt);
		}
	}

	/**
	 * Writes one LOGLANCESTCOM row with TIPO 'L' and SYSDATE for the item's NUMCARTAO and product;
	 * called only from inserirItemConsumo for the parent or plain row, inside its transaction.
	 */
	private void inserirLogLancEstCom(ConsumoItens it, Connection con)throws SQLException {
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("INSERT INTO LOGLANCESTCOM \n");
				sql.append("  (NUMCARTAO, CODFUNC, CODPROD, DTLOGLANC, TIPO )  \n");
				sql.append("VALUES \n");
				sql.append("  ( "+it.getNumcartao()+", ?, "+it.getCodprod()+", SYSDATE, 'L') \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setObject(1, it.getCodfunc(), Types.NUMERIC);
				stmt.executeUpdate();
			}finally{
	    		fechaObjetosBanco(null, rs, stmt);
			}
		
	}
	
	/**
	 * Returns the components of kit codprod that have an EMBALAGEM row at codfilial under the
	 * product's own CODBARRA, skipping products with DTEXCLUSAO set, REVENDA 'N' or TIPO 'PV'. A
	 * component failing any filter is silently absent, so inserirItemConsumo neither inserts nor
	 * prices it.
	 */
	private List<ProdComp> retornarItensKit(Connection con, Long codprod, String codfilial) throws SQLException {
		List<ProdComp> list = new ArrayList<ProdComp>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PRODUTO.CODPROD, EMBALAGEM.CODBARRA, PRODUTO.DESCRICAO,  \n");
			sql.append("       PRODUTO.EMBALAGEM, ROUND((NVL(EMBALAGEM.PVENDA,0)),2) AS PVENDA, EMBALAGEM.UNIDADE, \n");
			sql.append("       PRODCOMP.QT \n");
			sql.append("  FROM PRODUTO, EMBALAGEM, PRODCOMP \n");
			sql.append(" WHERE PRODUTO.CODPROD = EMBALAGEM.CODPROD \n");
			sql.append("   AND PRODUTO.CODBARRA = EMBALAGEM.CODBARRA \n");
			sql.append("   AND PRODUTO.CODPROD = PRODCOMP.CODPROD \n");
			sql.append("   AND PRODUTO.DTEXCLUSAO IS NULL \n");
			sql.append("   AND NVL(PRODUTO.REVENDA, ' ') <> 'N' \n");
			sql.append("   AND NVL(PRODUTO.TIPO, ' ') <> 'PV' \n");
			sql.append("   AND PRODCOMP.CODPRODPAI = "+codprod+" \n");
			sql.append("   AND EMBALAGEM.CODFILIAL = ? \n");
			System.out.println(sql.toString());
			stmt = con.prepareStatement(sql.toString());
			stmt.setObject(1, codfilial, Types.NUMERIC);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProdComp prod = new ProdComp();
				prod.setCodprod(rs.getLong("CODPROD"));
				prod.setCodbarra(rs.getLong("CODBARRA"));
				prod.setDescricao(rs.getString("DESCRICAO"));
				prod.setEmbalagem(rs.getString("EMBALAGEM"));
				prod.setPvenda(rs.getBigDecimal("PVENDA"));
				prod.setUnidade(rs.getString("UNIDADE"));
				prod.setQt(rs.getBigDecimal("QT"));
				list.add(prod);
			}
			return list;
		} finally {
    		fechaObjetosBanco(null, rs, stmt);
		}
	}
	
	/**
	 * Must keep the same FROM and WHERE as retornarItensKit: the parent's price comes from this
	 * row set and the component rows from that one, so a filter changed in only one of them makes
	 * the kit price disagree with its rows. Each line is rounded to two places before it is added.
	 */
	private Double totalItensKit(Connection con, Long codprod, String codfilial) throws SQLException {
		Double total = 0D;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PRODUTO.CODPROD, EMBALAGEM.CODBARRA, PRODUTO.DESCRICAO,  \n");
			sql.append("       PRODUTO.EMBALAGEM, ROUND((NVL(EMBALAGEM.PVENDA,0)),2) AS PVENDA, EMBALAGEM.UNIDADE, \n");
			sql.append("       PRODCOMP.QT \n");
			sql.append("  FROM PRODUTO, EMBALAGEM, PRODCOMP \n");
			sql.append(" WHERE PRODUTO.CODPROD = EMBALAGEM.CODPROD \n");
			sql.append("   AND PRODUTO.CODBARRA = EMBALAGEM.CODBARRA \n");
			sql.append("   AND PRODUTO.CODPROD = PRODCOMP.CODPROD \n");
			sql.append("   AND PRODUTO.DTEXCLUSAO IS NULL \n");
			sql.append("   AND NVL(PRODUTO.REVENDA, ' ') <> 'N' \n");
			sql.append("   AND NVL(PRODUTO.TIPO, ' ') <> 'PV' \n");
			sql.append("   AND PRODCOMP.CODPRODPAI = "+codprod+" \n");
			sql.append("   AND EMBALAGEM.CODFILIAL = ? \n");
			System.out.println(sql.toString());
			stmt = con.prepareStatement(sql.toString());
			stmt.setObject(1, codfilial, Types.NUMERIC);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// PVENDA is already NVL'd to 0 in the query and getDouble reads NULL as 0, so a
				// component without a price adds nothing. Example: PVENDA 3.50 and QT 2 add 7.00.
				Double pvenda = rs.getDouble("PVENDA");
				Double qt = rs.getDouble("QT");
				Double tot = pvenda * qt;
				total = total + arredondamento(tot);
			}
			return total;
		} finally {
    		fechaObjetosBanco(null, rs, stmt);
		}
	}
	
	/**
	 * Checks each component of kit codprod (PRODCOMP rows with VERSAOPROD 'A') for an EMBALAGEM
	 * row at codfilial under the product's own CODBARRA, joining the barcodes of those lacking one
	 * with "|", e.g. two missing give "111|222"; "" means all present and "ERRO" a failed outer
	 * query. This component set is filtered differently from retornarItensKit, which ignores
	 * VERSAOPROD but drops deleted, non-resale and 'PV' products.
	 */
	private String verificaEmbalagemProdutosKit(Connection con, Long codprod, String codfilial) {
		String msg = "";
		try {
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT PRODCOMP.CODPROD, PRODUTO.CODBARRA, PRODUTO.DESCRICAO  \n");
				sql.append("  FROM PRODUTO, PRODCOMP  \n");
				sql.append(" WHERE PRODUTO.CODPROD = PRODCOMP.CODPROD  \n");
				sql.append("   AND PRODCOMP.VERSAOPROD = 'A'  \n");
				sql.append("   AND PRODCOMP.CODPRODPAI = "+codprod+"  \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				while(rs.next()) {
					ProdComp comp = new ProdComp();
					comp.setCodbarra(rs.getLong("CODBARRA"));
					comp.setCodprod(rs.getLong("CODPROD"));
					comp.setDescricao(rs.getString("DESCRICAO"));
					// verificaEmbalagem swallows its own SQLException and returns 0, so a failed
					// check is reported as a missing barcode rather than as "ERRO".
					Integer qt = verificaEmbalagem(comp.getCodprod(),comp.getCodbarra(),codfilial,con);
					if(qt == null || qt == 0){
						if(msg.equals("")){
							msg = String.valueOf(comp.getCodbarra());
						}else{
							msg = msg+"|"+String.valueOf(comp.getCodbarra());
						}
					}
				}
				return msg;
			}finally{
	    		fechaObjetosBanco(null, rs, stmt);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "ERRO";
		}
	}
	
	/**
	 * Counts EMBALAGEM rows for the product and barcode pair at codfilial; 0 means the pair is not
	 * set up there. Returns 0 on failure too, indistinguishable from a real zero.
	 */
	private Integer verificaEmbalagem(Long codprod, Long codbarra, String codfilial, Connection con) {
		Integer qt = 0;
		try {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT COUNT(*) AS QT  \n");
				sql.append("  FROM EMBALAGEM  \n");
				sql.append(" WHERE CODPROD = "+codprod+" \n");
				sql.append("   AND CODBARRA = "+codbarra+"   \n");
				sql.append("   AND CODFILIAL = ?  \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setObject(1, codfilial, Types.NUMERIC);
				rs = stmt.executeQuery();
				if(rs.next()) {
					qt = rs.getInt("QT");
				}
			}finally{
	    		fechaObjetosBanco(null, rs, stmt);
			}
			return qt;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns the highest SEQ among rows of codconsumo not marked EXCLUIDO 'S', or 0 when there is
	 * none, since getInt maps the NULL of an empty MAX to 0. Because excluded rows are ignored,
	 * once the row holding the highest SEQ is marked excluded the next insert gets that same
	 * number.
	 */
	private Integer verificaNumeroSeq(Connection con, Long codconsumo)throws SQLException {
		Integer seq = 0;
		Statement stmt = null;
		stmt = con.createStatement();
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT MAX(CONSUMOITENS.SEQ) SEQ \n");
			sql.append("  FROM CONSUMOITENS, CONSUMO \n");
			sql.append(" WHERE CONSUMOITENS.CODCONSUMO = "+codconsumo+" \n");
			sql.append("   AND CONSUMO.DTFECHA IS NULL \n");
			sql.append("   AND NVL(CONSUMOITENS.EXCLUIDO, 'N') <> 'S' \n");
			System.out.println(sql.toString());
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				seq = rs.getInt("SEQ");
			}
			return seq;
		} finally {
    		fechaObjetosBanco(null, rs, stmt);
		}
	}
	
	/**
	 * Same rule as verificaNumeroSeq applied to SEQKIT: plain items carry SEQKIT 0, so the result
	 * stays 0 until the record holds a kit, and the first kit therefore gets SEQKIT 1.
	 */
	private Integer verificaNumeroSeqKit(Connection con, Long codconsumo) throws SQLException {
		Integer seq = 0;
		Statement stmt = null;
		stmt = con.createStatement();
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT MAX(CONSUMOITENS.SEQKIT) AS SEQKIT \n");
			sql.append("  FROM CONSUMOITENS, CONSUMO \n");
			sql.append(" WHERE CONSUMOITENS.CODCONSUMO = "+codconsumo+" \n");
			sql.append("   AND CONSUMO.DTFECHA IS NULL \n");
			sql.append("   AND NVL(CONSUMOITENS.EXCLUIDO, 'N') <> 'S' \n");
			System.out.println(sql.toString());
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				seq = rs.getInt("SEQKIT");
			}
			return seq;
		} finally {
    		fechaObjetosBanco(null, rs, stmt);
		}
	}
	
	/**
	 * Returns how many PRODCOMP rows name codprod as CODPRODPAI; callers only compare it with 0 to
	 * decide whether the product is a kit.
	 */
	private Integer verificaKit(Connection con, Long codprod) throws SQLException {
		Integer kit = 0;
		Statement stmt = null;
		stmt = con.createStatement();
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(*) AS QT  \n");
			sql.append("  FROM PRODCOMP \n");
			sql.append(" WHERE CODPRODPAI = "+codprod+"  \n");
			System.out.println(sql.toString());
			rs = stmt.executeQuery(sql.toString());
			if (rs.next()) {
				kit = rs.getInt("QT");
			}
		} finally {
    		fechaObjetosBanco(null, rs, stmt);
		}
		return kit;
	}

	/**
	 * Returns the CONSUMO records with no DTFECHA, ordered by NUMCARTAO, each filled with the
	 * employee name, its top-level items and their total, or an empty list on failure. Each
	 * returned record costs three further queries on the same connection.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public List<Consumo> retornarConsumo(String codfilial, String codcartao, String codfunc) {
		List<Consumo> listaConsumo = new ArrayList<Consumo>();
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				List<String> parametros = new ArrayList<String>();
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT CODCONSUMO, NUMCARTAO, NUMVENDA, DTMOV, DTFECHA, CODFILIAL, CODFUNC  \n");
				sql.append("FROM CONSUMO \n"); 
				sql.append(" WHERE DTFECHA IS NULL  \n");
				// Branch filter: a specific code is bound as a parameter; "TODAS" limits the list
				// to the branches LIBACESSOFILIAL grants codfunc, or applies no limit when there
				// are none; null or "" applies no limit.
				if(codfilial != null && !codfilial.equals("")){
					if(!codfilial.equals("TODAS")){
						sql.append(" AND CONSUMO.CODFILIAL = ? \n");
						parametros.add(codfilial);
					}else{
						String filiaisLibacesso = filiaisLibacesso(codfunc,con);
						if(filiaisLibacesso != null && !filiaisLibacesso.equals("")){
							filiaisLibacesso = filiaisLibacesso.substring(0, filiaisLibacesso.lastIndexOf(","));
							sql.append(" AND CONSUMO.CODFILIAL IN "+"("+filiaisLibacesso+")"+" \n");
						}
					}
				}
				// The text "null" is treated like an absent card number, the same as null or "".
				if(codcartao != null && !codcartao.equals("") && !codcartao.equals("null")){
					sql.append(" AND NUMCARTAO = ? \n");	
					parametros.add(codcartao);
				}
				sql.append("ORDER BY NUMCARTAO ");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				// Placeholders are appended in the same order values are added to parametros, so
				// position i+1 matches entry i; codfilial "3" and codcartao "12" bind 3 then 12,
				// both as NUMERIC, while with "TODAS" the card number becomes position 1.
				for (int i = 0; i < parametros.size(); i++) {
					stmt.setObject(i + 1, parametros.get(i), Types.NUMERIC);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					Consumo c = new Consumo();
					c.setCodconsumo(rs.getLong("CODCONSUMO"));
					c.setNumcartao(rs.getLong("NUMCARTAO"));
					c.setNumvenda(rs.getLong("NUMVENDA"));
					c.setDtmov(rs.getTimestamp("DTMOV"));
					c.setDtfecha(rs.getTimestamp("DTFECHA"));
					c.setCodfilial(rs.getString("CODFILIAL"));
					c.setCodfunc(rs.getLong("CODFUNC"));
					// These helpers run while rs is still open on the same connection and swallow
					// their own SQLException, so a failed lookup yields an empty name, an empty
					// item list or a zero total instead of ending the listing.
					c.setNomefunc(retornarNomeFunc(c.getCodfunc(),con));
					c.setListaItens(listaItens(c.getCodconsumo(),c.getCodfilial(),con));
					c.setTotal(totalConsumo(c.getCodconsumo(),c.getCodfilial(),con));
					listaConsumo.add(c);
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Consumo>();
		}
		return listaConsumo;
	}

	/**
	 * Searches products sold at codfilial (no DTEXCLUSAO, REVENDA not 'N', TIPO not 'PV'),
	 * optionally by description prefix, ordered by description. A description of null, "" or the
	 * text "null" disables the prefix filter.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public List<Produto> listaProdutoDescricao(String descricao, String codfilial) {
		List<Produto> list = new ArrayList<Produto>();
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				boolean filtraDescricao = descricao != null && !descricao.equals("") && !descricao.equals("null");
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT PRODUTO.CODPROD, EMBALAGEM.CODBARRA, PRODUTO.DESCRICAO, \n");
				sql.append("   PRODUTO.EMBALAGEM, EMBALAGEM.PVENDA, EMBALAGEM.UNIDADE \n");
				sql.append("FROM PRODUTO, EMBALAGEM \n");
				sql.append("WHERE PRODUTO.CODPROD = EMBALAGEM.CODPROD \n");
				sql.append("AND EMBALAGEM.CODFILIAL = ? \n");
				sql.append("AND PRODUTO.DTEXCLUSAO IS NULL \n");
				sql.append("AND NVL(PRODUTO.REVENDA, ' ') <> 'N' \n");
				sql.append("AND NVL(PRODUTO.TIPO, ' ') <> 'PV' \n");
				// Drops the EMBALAGEM row whose barcode equals the product's own CODBARRA when
				// that product appears as a component (PRODCOMP.CODPROD) of any kit; the product's
				// other barcodes are still listed.
				sql.append("AND EMBALAGEM.CODBARRA NOT IN (SELECT P.CODBARRA \n");
				sql.append("FROM PRODUTO P, PRODCOMP \n");
				sql.append("WHERE P.CODPROD = PRODCOMP.CODPROD \n");
				sql.append("AND P.CODPROD = PRODUTO.CODPROD  ) \n");
				if(filtraDescricao){
					sql.append("   AND PRODUTO.DESCRICAO LIKE ? \n");
				}
				sql.append("  ORDER BY PRODUTO.DESCRICAO  \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setObject(1, codfilial, Types.NUMERIC);
				if(filtraDescricao){
					// The prefix is the second parameter only when its clause was appended; "CAF"
					// is bound as "CAF%".
					stmt.setString(2, descricao + "%");
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					Produto p = new Produto();
					p.setCodbarra(rs.getLong("CODBARRA"));
					p.setCodprod(rs.getLong("CODPROD"));
					p.setDescricao(rs.getString("DESCRICAO"));
					p.setEmbalagem(rs.getString("EMBALAGEM"));
					p.setPvenda(rs.getBigDecimal("PVENDA"));
					p.setUnidade(rs.getString("UNIDADE"));
					list.add(p);
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Produto>();
		}
		return list;
	}
	
	/**
	 * Same search as listaProdutoDescricao except for the exclusion: here every product that is a
	 * kit parent (CODPRODPAI in PRODCOMP) is left out, while kit components stay listed.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public List<Produto> listaProdutoDescricaoKit(String descricao, String codfilial) {
		List<Produto> list = new ArrayList<Produto>();
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				boolean filtraDescricao = descricao != null && !descricao.equals("") && !descricao.equals("null");
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT PRODUTO.CODPROD, EMBALAGEM.CODBARRA, PRODUTO.DESCRICAO,  \n");
				sql.append("       PRODUTO.EMBALAGEM, EMBALAGEM.PVENDA, EMBALAGEM.UNIDADE \n");
				sql.append("  FROM PRODUTO, EMBALAGEM \n");
				sql.append(" WHERE PRODUTO.CODPROD = EMBALAGEM.CODPROD \n");
				sql.append("   AND EMBALAGEM.CODFILIAL = ? \n");
				sql.append("   AND PRODUTO.DTEXCLUSAO IS NULL \n");
				sql.append("   AND NVL(PRODUTO.REVENDA, ' ') <> 'N' \n");
				sql.append("   AND NVL(PRODUTO.TIPO, ' ') <> 'PV' \n");
				sql.append("   AND PRODUTO.CODPROD NOT IN (SELECT CODPRODPAI FROM PRODCOMP GROUP BY CODPRODPAI ) \n");
				if(filtraDescricao){
					sql.append("   AND PRODUTO.DESCRICAO LIKE ? \n");
				}
				sql.append(" ORDER BY PRODUTO.DESCRICAO   \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setObject(1, codfilial, Types.NUMERIC);
				if(filtraDescricao){
					stmt.setString(2, descricao + "%");
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					Produto p = new Produto();
					p.setCodbarra(rs.getLong("CODBARRA"));
					p.setCodprod(rs.getLong("CODPROD"));
					p.setDescricao(rs.getString("DESCRICAO"));
					p.setEmbalagem(rs.getString("EMBALAGEM"));
					p.setPvenda(rs.getBigDecimal("PVENDA"));
					p.setUnidade(rs.getString("UNIDADE"));
					list.add(p);
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Produto>();
		}
		return list;
	}
	
	/**
	 * Looks up sellable products at codfilial by product code and/or barcode; with both blank,
	 * every sellable product at the branch is returned. All values, codfilial included, are bound
	 * as NUMERIC in the order they were added, so codprod "10" with a blank barcode binds
	 * codfilial then 10.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public List<Produto> listaProdutosCodigo(String codbarra, String codprod, String codfilial) {
		List<Produto> list = new ArrayList<Produto>();
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				List<String> parametros = new ArrayList<String>();
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT PRODUTO.CODPROD, EMBALAGEM.CODBARRA, PRODUTO.DESCRICAO, \n");
				sql.append("PRODUTO.EMBALAGEM, EMBALAGEM.PVENDA, EMBALAGEM.UNIDADE \n");
				sql.append("FROM PRODUTO, EMBALAGEM \n");
				sql.append("WHERE PRODUTO.CODPROD = EMBALAGEM.CODPROD \n");
				sql.append("AND EMBALAGEM.CODFILIAL = ? \n");
				parametros.add(codfilial);
				sql.append("AND PRODUTO.DTEXCLUSAO IS NULL \n");
				sql.append("AND NVL(PRODUTO.REVENDA, ' ') <> 'N' \n");
				sql.append("AND NVL(PRODUTO.TIPO, ' ') <> 'PV' \n");
				// With a product code the product is dropped entirely if it is a component of any
				// kit, since the subquery then returns its own CODPROD.
				if(codprod != null && !codprod.equals("") && !codprod.equals("null")){
					sql.append(" AND PRODUTO.CODPROD NOT IN (SELECT P.CODPROD \n");
					sql.append("FROM PRODUTO P, PRODCOMP \n");
					sql.append("WHERE P.CODPROD = PRODCOMP.CODPROD \n");
					sql.append("AND P.CODPROD = PRODUTO.CODPROD  ) \n");
					sql.append("AND PRODUTO.CODPROD = ? \n");
					parametros.add(codprod);
				}
				// With a barcode, only the packaging row carrying a component product's own
				// CODBARRA is excluded, as in listaProdutoDescricao.
				if(codbarra != null && !codbarra.equals("") && !codbarra.equals("null")){
					sql.append("AND EMBALAGEM.CODBARRA NOT IN (SELECT P.CODBARRA \n");
					sql.append("FROM PRODUTO P, PRODCOMP \n");
					sql.append("WHERE P.CODPROD = PRODCOMP.CODPROD \n");
					sql.append("AND P.CODPROD = PRODUTO.CODPROD  ) \n");
					sql.append("AND EMBALAGEM.CODBARRA = ? \n");
					parametros.add(codbarra);
				}
				sql.append("ORDER BY PRODUTO.DESCRICAO \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				for (int i = 0; i < parametros.size(); i++) {
					stmt.setObject(i + 1, parametros.get(i), Types.NUMERIC);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					Produto p = new Produto();
					p.setCodbarra(rs.getLong("CODBARRA"));
					p.setCodprod(rs.getLong("CODPROD"));
					p.setDescricao(rs.getString("DESCRICAO"));
					p.setEmbalagem(rs.getString("EMBALAGEM"));
					p.setPvenda(rs.getBigDecimal("PVENDA"));
					p.setUnidade(rs.getString("UNIDADE"));
					list.add(p);
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Produto>();
		}
		return list;
	}
	
	/**
	 * Counterpart of listaProdutosCodigo that excludes kit parents instead of components and
	 * filters the product code on EMBALAGEM.CODPROD. It has no ORDER BY, so rows come back in
	 * whatever order the database returns them.
	 */
	@Transactional(noRollbackFor = { IllegalArgumentException.class, RuntimeException.class, TransactionSystemException.class, RollbackException.class }, propagation = Propagation.REQUIRES_NEW)
	public List<Produto> listaProdutosCodigoKit(String codbarra, String codprod, String codfilial) {
		List<Produto> list = new ArrayList<Produto>();
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				List<String> parametros = new ArrayList<String>();
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT PRODUTO.CODPROD, EMBALAGEM.CODBARRA, PRODUTO.DESCRICAO,  \n");
				sql.append("       PRODUTO.EMBALAGEM, EMBALAGEM.PVENDA, EMBALAGEM.UNIDADE \n");
				sql.append("  FROM PRODUTO, EMBALAGEM \n");
				sql.append(" WHERE PRODUTO.CODPROD = EMBALAGEM.CODPROD \n");   
				sql.append("   AND PRODUTO.DTEXCLUSAO IS NULL \n");
				sql.append("   AND NVL(PRODUTO.REVENDA, ' ') <> 'N' \n");
				sql.append("   AND NVL(PRODUTO.TIPO, ' ') <> 'PV' \n");
				sql.append("   AND PRODUTO.CODPROD NOT IN (SELECT CODPRODPAI FROM PRODCOMP GROUP BY CODPRODPAI ) \n");
				sql.append("   AND EMBALAGEM.CODFILIAL = ? \n");
				parametros.add(codfilial);
				if(codprod != null && !codprod.equals("") && !codprod.equals("null")){
					sql.append("   AND EMBALAGEM.CODPROD = ? \n");
					parametros.add(codprod);
				}
				if(codbarra != null && !codbarra.equals("") && !codbarra.equals("null")){
					sql.append("   AND EMBALAGEM.CODBARRA = ? \n");
					parametros.add(codbarra);
				}
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				for (int i = 0; i < parametros.size(); i++) {
					stmt.setObject(i + 1, parametros.get(i), Types.NUMERIC);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					Produto p = new Produto();
					p.setCodbarra(rs.getLong("CODBARRA"));
					p.setCodprod(rs.getLong("CODPROD"));
					p.setDescricao(rs.getString("DESCRICAO"));
					p.setEmbalagem(rs.getString("EMBALAGEM"));
					p.setPvenda(rs.getBigDecimal("PVENDA"));
					p.setUnidade(rs.getString("UNIDADE"));
					list.add(p);
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Produto>();
		}
		return list;
	}
	
	/**
	 * Marks one live item row EXCLUIDO 'S' (matched by barcode, CODCONSUMO, SEQ and SEQKIT) and
	 * recomputes the parent's PUNIT from the remaining components, in one JDBC transaction.
	 * Example: with components totalling 7.00 and 1.25, removing the 1.25 one sets PUNIT to 7.0,
	 * and removing every component sets it to 0.0 because an empty SUM reads as 0.
	 */
	public String removerItemKit(ConsumoItens it) {
		String retorno = "";
		Connection con = null;
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		con = sessionFactoryImplementor.getConnectionProvider().getConnection();
    		con.setAutoCommit(false);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("UPDATE CONSUMOITENS SET EXCLUIDO = 'S'  \n");
				sql.append(" WHERE NVL(CONSUMOITENS.EXCLUIDO, 'N') = 'N' \n");
				sql.append("   AND CODBARRA = "+it.getCodbarra()+" \n");
				sql.append("   AND CODCONSUMO = "+it.getCodconsumo()+" \n");
				sql.append("   AND SEQ = "+it.getSeq()+" \n");
				sql.append("   AND SEQKIT = "+it.getSeqkit()+" \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.executeUpdate();
				// retorno is set before the recomputation, but any later SQLException is rethrown
				// and the outer handler returns "ERRO", so "OK" reaches the caller only after the
				// commit.
				retorno = "OK";
				Double totalkit = retornaTotalKit(it.getCodprodkit(), it.getCodconsumo(), it.getSeqkit(),con);
				updateTotalKit(it, con, totalkit);
				con.commit();
			}catch (SQLException e) {
				desfazerTransacao(con);
				throw e;
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
			return retorno;
		}catch (SQLException e) {
			e.printStackTrace();
			return "ERRO";
		}
	}
	
	/**
	 * Writes the given text to PARAMETROCEFASCOMANDA in every PARAMETRO row, since the UPDATE has
	 * no WHERE clause, and commits; returns "OK" on success and "ERRO" after an SQLException.
	 */
	public String atualizatParametro(String parametro) {
		String retorno = "";
		Connection con = null;
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		con = sessionFactoryImplementor.getConnectionProvider().getConnection();
    		con.setAutoCommit(false);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("UPDATE PARAMETRO SET PARAMETROCEFASCOMANDA = ?");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.setString(1, parametro);
				stmt.executeUpdate();
				retorno = "OK";
				con.commit();
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
			return retorno;
		}catch (SQLException e) {
			e.printStackTrace();
			try {
				con.rollback();
				return "ERRO";
			} catch (SQLException e1) {
				e1.printStackTrace();
				return "ERRO";
			}
		}
	}
	
	/**
	 * Sets PUNIT on the row whose CODPROD is the kit product for the same CODCONSUMO and SEQKIT,
	 * which is the kit's parent row, because components carry their own product code. The Double
	 * is pasted as text, so 8.25 is written as 8.25.
	 */
	private void updateTotalKit(ConsumoItens it, Connection con,
			Double totalkit)throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try{
				StringBuffer sql = new StringBuffer();
				sql.append("UPDATE CONSUMOITENS SET PUNIT = "+totalkit+"  \n");
				sql.append(" WHERE CODPROD = "+it.getCodprodkit()+" \n");
				sql.append("   AND CODCONSUMO = "+it.getCodconsumo()+" \n");
				sql.append("   AND SEQKIT = "+it.getSeqkit()+" \n");
				System.out.println(sql.toString());
				stmt = con.prepareStatement(sql.toString());
				stmt.executeUpdate();
		}finally{
    		fechaObjetosBanco(null, rs, stmt);
		}
	}

	/**
	 * Sums PUNIT*QT over the non-excluded rows of one kit instance (CODPRODKIT, CODCONSUMO,
	 * SEQKIT); the parent row, holding CODPRODKIT 0, is not part of it. An empty set gives SQL
	 * NULL, which getDouble reads as 0.0.
	 */
	private Double retornaTotalKit(Long codprodkit, Long codconsumo,
			Integer seqkit, Connection con)throws SQLException {
		Double tot = 0D;
		Statement stmt = null;
		stmt = con.createStatement();
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT SUM(CONSUMOITENS.PUNIT * CONSUMOITENS.QT) AS TOT  \n");
			sql.append("  FROM CONSUMOITENS   \n");
			sql.append(" WHERE NVL(CONSUMOITENS.EXCLUIDO, 'N') = 'N' \n");
			sql.append("   AND CODPRODKIT = "+codprodkit+"  \n");
			sql.append("   AND CODCONSUMO = "+codconsumo+" \n");
			sql.append("   AND SEQKIT = "+seqkit+" \n");
			System.out.println(sql.toString());
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				tot = rs.getDouble("TOT");
			}
			return tot;
		} finally {
    		fechaObjetosBanco(null, rs, stmt);
		}
	}
	
	/**
	 * Lists the live component rows of one kit instance ordered by SEQ, each with a display name
	 * for CODFUNC, or an empty list on failure. PUNIT is rounded to two places but TOT is the
	 * unrounded PUNIT*QT, so a stored PUNIT 1.004 with QT 3 shows PUNIT 1.00 and TOT 3.012.
	 */
	public List<ConsumoItens> listaItensKit(Long codprodkit, Long codconsumo,Integer seqkit) {
		List<ConsumoItens> list = new ArrayList<ConsumoItens>();
		try { 
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
    		Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT CONSUMOITENS.SEQ, CONSUMOITENS.CODPROD, PRODUTO.DESCRICAO, NVL(CONSUMOITENS.QT,0) AS QT, ROUND(NVL(CONSUMOITENS.PUNIT,0),2) AS PUNIT,  \n");
				sql.append("    NVL((CONSUMOITENS.PUNIT * CONSUMOITENS.QT),0) AS TOT, CONSUMOITENS.OBS, CONSUMOITENS.CODFILIAL, CONSUMOITENS.SEQKIT, \n");  
				sql.append("    CONSUMOITENS.CODBARRA, CONSUMOITENS.CODCONSUMO, CONSUMOITENS.CODPRODKIT, CONSUMOITENS.CODFUNC AS CODFUNC  \n");
				sql.append("  FROM PRODUTO, CONSUMOITENS   \n");        
				sql.append(" WHERE PRODUTO.CODPROD = CONSUMOITENS.CODPROD \n");
				sql.append("   AND NVL(CONSUMOITENS.EXCLUIDO, 'N') = 'N' \n");
				sql.append("   AND CONSUMOITENS.CODPRODKIT = "+codprodkit+"  \n");
				sql.append("   AND CONSUMOITENS.CODCONSUMO = "+codconsumo+"  \n");
				sql.append("   AND CONSUMOITENS.SEQKIT = "+seqkit+"  \n");
				sql.append(" ORDER BY CONSUMOITENS.SEQKIT, CONSUMOITENS.SEQ, CONSUMOITENS.CODBARRA \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				while (rs.next()) {
					ConsumoItens it = new ConsumoItens();
					it.setSeq(rs.getInt("SEQ"));
					it.setCodprod(rs.getLong("CODPROD"));
					it.setDescricao(rs.getString("DESCRICAO"));
					it.setQt(rs.getBigDecimal("QT"));
					it.setPunit(rs.getBigDecimal("PUNIT"));
					it.setTot(rs.getBigDecimal("TOT"));
					it.setObs(rs.getString("OBS"));
					it.setCodfilial(rs.getString("CODFILIAL"));
					it.setSeqkit(rs.getInt("SEQKIT"));
					it.setCodbarra(rs.getLong("CODBARRA"));
					it.setCodconsumo(rs.getLong("CODCONSUMO"));
					it.setCodprodkit(rs.getLong("CODPRODKIT"));
					it.setCodfunc(rs.getString("CODFUNC"));
					// cod stays 0 when CODFUNC is null or empty, which selects the empty display
					// name; otherwise the name is the code, a hyphen and EMPREGADO.NOME, as in
					// "15-" followed by the name.
					Long cod = 0l;
					if(it.getCodfunc() != null && !it.getCodfunc().equals("")){
						cod = Long.valueOf(it.getCodfunc());
					}
					if(cod != null && cod > 0){
						it.setNomefunc(it.getCodfunc()+"-"+retornarNomeFunc(cod,con));
					}else{
						it.setNomefunc("");
					}
					list.add(it);
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<ConsumoItens>();
		}
		return list;
	}

	/**
	 * Lists the top-level items of an open CONSUMO record at codfilial: rows not excluded and with
	 * CODPRODKIT null or 0, which keeps kit components out while the kit's parent row, carrying
	 * the kit price, is shown. It reads the same row set as totalConsumo, so the listed items add
	 * up to that total; failures yield an empty list.
	 */
	private List<ConsumoItens> listaItens(Long codconsumo, String codfilial,
			Connection con) { 
		List<ConsumoItens> list = new ArrayList<ConsumoItens>();
		try { 
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT CONSUMO.NUMCARTAO, \n");
				sql.append("       CONSUMO.NUMVENDA, \n");
				sql.append("       CONSUMOITENS.CODCONSUMO, \n");
				sql.append("       CONSUMOITENS.CODPROD, \n");
				sql.append("       PRODUTO.DESCRICAO, \n");
				sql.append("       CONSUMOITENS.QT, \n");
				sql.append("       CONSUMOITENS.PUNIT, \n"); 
				sql.append("       CONSUMO.DTMOV, \n");
				sql.append("       CONSUMO.DTFECHA, \n");
				sql.append("       CONSUMOITENS.SEQ, \n");
				sql.append("       CONSUMOITENS.EXCLUIDO, \n");
				sql.append("       CONSUMOITENS.CODBARRA, \n");
				sql.append("       CONSUMOITENS.CODFILIAL, \n");
				sql.append("       CONSUMOITENS.CODPRODKIT, \n");
				sql.append("       CONSUMOITENS.SEQKIT, \n");
				sql.append("       CONSUMOITENS.OBS, \n");
				sql.append("       CONSUMOITENS.CODFUNC AS CODFUNC \n");
				sql.append(" FROM CONSUMOITENS, CONSUMO, PRODUTO \n");
				sql.append("WHERE CONSUMOITENS.CODCONSUMO = CONSUMO.CODCONSUMO \n");
				sql.append("  AND CONSUMOITENS.CODCONSUMO = "+codconsumo+" \n");
				sql.append("  AND CONSUMOITENS.CODPROD = PRODUTO.CODPROD \n");
				sql.append("  AND CONSUMOITENS.CODFILIAL = "+codfilial+" \n");
				sql.append("  AND CONSUMO.DTFECHA IS NULL \n");
				sql.append("  AND NVL(CONSUMOITENS.EXCLUIDO, 'N') = 'N' \n");
				sql.append("  AND NVL(CONSUMOITENS.CODPRODKIT,0) = '0' \n");
				sql.append("ORDER BY CONSUMOITENS.SEQ, CONSUMOITENS.SEQKIT \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				while (rs.next()) {
					ConsumoItens i = new ConsumoItens();
					i.setNumcartao(rs.getLong("NUMCARTAO"));
					i.setNumvenda(rs.getLong("NUMVENDA"));
					i.setCodconsumo(rs.getLong("CODCONSUMO"));
					i.setCodprod(rs.getLong("CODPROD"));
					i.setDescricao(rs.getString("DESCRICAO"));
					i.setQt(rs.getBigDecimal("QT"));
					i.setPunit(rs.getBigDecimal("PUNIT"));
					i.setDtmov(rs.getTimestamp("DTMOV"));
					i.setDtfecha(rs.getTimestamp("DTFECHA"));
					i.setSeq(rs.getInt("SEQ"));
					i.setExcluido(rs.getString("EXCLUIDO"));
					i.setCodbarra(rs.getLong("CODBARRA"));
					i.setCodfilial(rs.getString("CODFILIAL"));
					i.setCodprodkit(rs.getLong("CODPRODKIT"));
					i.setSeqkit(rs.getInt("SEQKIT"));
					i.setObs(rs.getString("OBS"));
					i.setCodfunc(rs.getString("CODFUNC"));
					Long cod = 0l;
					if(i.getCodfunc() != null && !i.getCodfunc().equals("")){
						cod = Long.valueOf(i.getCodfunc());
					}
					if(cod != null && cod > 0){
						i.setNomefunc(i.getCodfunc()+"-"+retornarNomeFunc(cod,con));
					}else{
						i.setNomefunc("");
					}
					list.add(i);
				}
			}finally{
	    		fechaObjetosBanco(null, rs, stmt);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<ConsumoItens>();
		}
		return list;
	}

	/**
	 * Reads PERMITETROCAGARCOM from the first PARAMETRO row returned; "" when there is no row or
	 * the query fails, and null when the column itself is NULL.
	 */
	public String retornarParametroTrocaGarcom() {
		String permite = "";
		try {
			entityManager = entityManager.getEntityManagerFactory().createEntityManager();
			
			Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT PERMITETROCAGARCOM FROM PARAMETRO \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				if(rs.next()){
					permite = rs.getString("PERMITETROCAGARCOM");
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
		return permite;
	}
	
	/**
	 * Same pattern for PARAMETROCEFASCOMANDA, the value atualizatParametro writes; this one also
	 * turns any other Exception into "".
	 */
	public String retornarParametroLiberado() {
		String parametro = "";
		try {
			entityManager = entityManager.getEntityManagerFactory().createEntityManager();
			Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT PARAMETROCEFASCOMANDA FROM PARAMETRO \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				if(rs.next()){
					parametro = rs.getString("PARAMETROCEFASCOMANDA");
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return "";
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		return parametro;
	}
	
	/**
	 * Returns CPFCNPJ of the FILIAL row matched by the fixed code in the query, or "" on failure
	 * or when no row matches.
	 */
	public String retornarCnpj() {
		String cnpj = "";
		try {
        	entityManager = entityManager.getEntityManagerFactory().createEntityManager();
			Session hibernateSession = entityManager.unwrap(Session.class);
    		SessionFactoryImplementor sessionFactoryImplementor 
    		  = (SessionFactoryImplementor) hibernateSession.getSessionFactory();
    		Connection con = sessionFactoryImplementor.getConnectionProvider().getConnection();
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT CPFCNPJ FROM FILIAL WHERE CODFILIAL = 01 \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				if(rs.next()){
					cnpj = rs.getString("CPFCNPJ");
				}
			}finally{
	    		fechaObjetosBanco(con, rs, stmt);
			}
		}catch (SQLException e) {
			e.printStackTrace();
			return "";
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
		return cnpj;
	}
	
	/**
	 * Sums QT*PUNIT over the same rows listaItens returns, so a kit counts once through its parent
	 * row's PUNIT and its components add nothing. Example: a plain item 2 x 3.00 plus a kit parent
	 * 1 x 8.25 give 14.25. A NULL sum, when there are no rows, and a failure both give zero.
	 */
	private BigDecimal totalConsumo(Long codconsumo, String codfilial, Connection con) { 
		BigDecimal total = BigDecimal.ZERO;
		try { 
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT SUM(CONSUMOITENS.QT * CONSUMOITENS.PUNIT) AS TOTAL \n");
				sql.append("  FROM CONSUMOITENS, CONSUMO, PRODUTO \n");
				sql.append("  WHERE CONSUMOITENS.CODCONSUMO = CONSUMO.CODCONSUMO \n");
				sql.append("   AND CONSUMOITENS.CODCONSUMO = "+codconsumo+" \n");
				sql.append("   AND CONSUMOITENS.CODPROD = PRODUTO.CODPROD \n");
				sql.append("   AND CONSUMO.DTFECHA IS NULL \n");
				sql.append("   AND NVL(CONSUMOITENS.EXCLUIDO, 'N') = 'N'  \n");
				sql.append("   AND CONSUMOITENS.CODFILIAL = "+codfilial+" \n");
				sql.append("   AND NVL(CONSUMOITENS.CODPRODKIT,0) = '0' \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				while (rs.next()) {
					total = rs.getBigDecimal("TOTAL");
				}
				return total == null ? BigDecimal.ZERO : total;
			}finally{
	    		fechaObjetosBanco(null, rs, stmt);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return BigDecimal.ZERO;
		}

	}
	
	/**
	 * Returns the NOME of EMPREGADO codfunc; if several rows match, the last one read wins, and ""
	 * means no row or a failure.
	 */
	private String retornarNomeFunc(Long codfunc,Connection con) {
		String nome = "";
		try {
			Statement stmt = null;
			stmt = con.createStatement();
			ResultSet rs = null;
			try{
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT NOME FROM EMPREGADO WHERE CODFUNC = "+codfunc+" \n");
				System.out.println(sql.toString());
				rs = stmt.executeQuery(sql.toString());
				while (rs.next()) {
					nome = rs.getString("NOME");
				}
				return nome;
			}finally{
	    		fechaObjetosBanco(null, rs, stmt);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Closes the result set, the statement and then the connection, skipping nulls and ignoring
	 * any SQLException or RuntimeException from each close so one failure does not stop the
	 * others. Helpers pass null as the connection to keep the caller's connection open.
	 */
	public void fechaObjetosBanco(Connection con, ResultSet rs, PreparedStatement pstmt){
		if( rs != null ){
			try{
				rs.close();
			}catch( SQLException  | RuntimeException e){ }
		}
		if( pstmt != null){
			try{
				pstmt.close();
			}catch( SQLException | RuntimeException e ){ }
		}
		if( con != null){
			try{
				con.close();
			}catch( SQLException | RuntimeException e ){ }
		}
	}
	
	/**
	 * Statement overload with the same order and behaviour; Java picks it when the variable is
	 * declared as Statement, and the PreparedStatement one when it is declared as
	 * PreparedStatement.
	 */
	public void fechaObjetosBanco(Connection con, ResultSet rs, Statement stmt){
		if( rs != null ){
			try{
				rs.close();
			}catch( SQLException  | RuntimeException e){ }
		}
		if( stmt != null){
			try{
				stmt.close();
			}catch( SQLException | RuntimeException e ){ }
		}
		if( con != null){
			try{
				con.close();
			}catch( SQLException | RuntimeException e ){ }
		}
	}
	
	/**
	 * Rolls back the caller's connection and only prints a failure, so the caller can rethrow the
	 * original SQLException instead of the rollback's.
	 */
	private void desfazerTransacao(Connection con) {
		try {
			con.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rounds to two decimals with HALF_EVEN starting from the exact binary value of the double:
	 * 0.125 is exact in binary and becomes 0.12 (ties go to the even digit), while 2.675 is stored
	 * just below 2.675 and becomes 2.67.
	 */
	private Double arredondamento(Double valor) {
		BigDecimal bd = new BigDecimal(valor).setScale(2, RoundingMode.HALF_EVEN);
		return bd.doubleValue();
	}

}
