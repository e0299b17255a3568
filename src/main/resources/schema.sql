-- 预算调整单审核的事务锁表
CREATE TABLE t_eb_transaction (fid BIGINT PRIMARY KEY, fcount INT);
